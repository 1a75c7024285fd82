/*
 * Binds the auditlog_log4j_ settings: an enabled flag that is off by default, and a logger name
 * and a marker name, both required, rejected when blank and given defaults. These keys are the
 * same strings injected by name into the appender and into Log4jConfig.
 */
package org.zennoren.plugins.auditlog.log4j;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;

import org.graylog2.plugin.PluginConfigBean;

public class Log4jAuditLogConfiguration implements PluginConfigBean {

    private static final String PREFIX = "auditlog_log4j_";

    @Documentation("tbd")
    @Parameter(PREFIX + "enabled")
    private boolean enabled = false;

    @Documentation("tbd")
    @Parameter(value = PREFIX + "logger_name", required = true, validator = StringNotBlankValidator.class)
    private String loggerName = "gl-org.zennoren.plugins.auditlog";

    @Documentation("tbd")
    @Parameter(value = PREFIX + "marker_name", required = true, validator = StringNotBlankValidator.class)
    private String markerName = "AUDIT_LOG";

    public boolean isEnabled() {
        return enabled;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getMarkerName() {
        return markerName;
    }
}
