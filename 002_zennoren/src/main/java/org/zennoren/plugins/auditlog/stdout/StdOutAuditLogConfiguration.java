package org.zennoren.plugins.auditlog.stdout;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Settings of the appender that prints each entry to standard output.
 */
public class StdOutAuditLogConfiguration implements PluginConfigBean {
    @Documentation("Print audit log entries to standard output")
    @Parameter("auditlog_stdout_enabled")
    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }
}
