// Stand-in for the host server's HTML sanitizing JSON converter: the server that loads the plug-ins is not part of this project.
package org.graylog2.security.html;

import com.fasterxml.jackson.databind.util.StdConverter;
import com.google.common.html.HtmlEscapers;

/** Serializes a string with its HTML special characters escaped, so no markup from it runs in a browser. */
public class HTMLSanitizerConverter extends StdConverter<String, String> {
    @Override
    public String convert(String value) {
        return value == null ? null : HtmlEscapers.htmlEscaper().escape(value);
    }
}
