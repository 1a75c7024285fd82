package org.zennoren.plugins.auditlog;

import org.zennoren.plugins.auditlog.common.AuditLogEntry;

/**
 * A destination of audit log entries. Only enabled appenders get entries.
 */
public interface AuditLogAppender {
    boolean enabled();

    void write(AuditLogEntry entry);
}
