/*
 * Reads the audit log settings that all appenders share from the server configuration, naming each
 * property with the auditlog_ prefix.
 */
package org.zennoren.plugins.auditlog.common;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Settings of the audit log that all appenders share.
 */
public class AuditLogConfiguration implements PluginConfigBean {
    private static final String PREFIX = "auditlog_";

    /**
     * Stays off unless auditlog_message_signing_enabled is set to true in the configuration.
     */
    @Documentation("Add an HMAC signature of each entry to the appenders that write one")
    @Parameter(PREFIX + "message_signing_enabled")
    private boolean messageSigningEnabled = false;

    public boolean isMessageSigningEnabled() {
        return messageSigningEnabled;
    }
}
