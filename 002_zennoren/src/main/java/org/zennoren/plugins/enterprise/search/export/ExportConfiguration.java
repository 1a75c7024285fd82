/*
 * Declares the export setting under the key export_gelf_use_now_timestamps, off by default, that
 * GelfEncoder receives to stamp GELF output with the current time.
 */
package org.zennoren.plugins.enterprise.search.export;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;

import org.graylog2.plugin.PluginConfigBean;

public class ExportConfiguration implements PluginConfigBean {
    private static final String PREFIX = "export_";
    public static final String USE_NOW_GELF_TIMESTAMPS = PREFIX + "gelf_use_now_timestamps";

    @Parameter(USE_NOW_GELF_TIMESTAMPS)
    @Documentation("tbd")
    private boolean useNowGelfTimestamps = false;
}
