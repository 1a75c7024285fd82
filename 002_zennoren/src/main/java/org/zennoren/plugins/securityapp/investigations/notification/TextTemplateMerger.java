/*
 * Fills ${key} placeholders in a template string with values from a map; placeholders with no
 * matching key are left unchanged.
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import java.util.Map;

import org.graylog2.shared.utilities.StringUtils;

public class TextTemplateMerger {

    public static String substitute(String template, Map<String, String> values) {
        String buffer = template;
        for (String key : values.keySet()) {
            // Every occurrence is replaced literally; for example, ${name} with name mapped to
            // Alpha becomes Alpha.
            buffer = buffer.replace(StringUtils.f("${%s}", key), values.get(key));
        }
        return buffer;
    }
}
