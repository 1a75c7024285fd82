package org.zennoren.plugins.auditlog;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * The audit event types of the audit log itself. Its resources only read, so it has none to
 * register.
 */
public class AuditLogAuditEventTypes implements PluginAuditEventTypes {
    @Override
    public Set<String> auditEventTypes() {
        return Set.of();
    }
}
