// Stand-in for the host server's audit API: the server that loads the plug-ins is not part of this project.
package org.graylog2.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;

/** The audit event sender used when no audit log plug-in is bound: writes each event to the server log. */
public class LoggingAuditEventSender implements AuditEventSender {
    private static final Logger LOG = LoggerFactory.getLogger("audit");

    @Override
    public void success(AuditActor actor, AuditEventType type, Map<String, Object> context) {
        LOG.info("{} {} succeeded {}", actor.urn(), type.toTypeString(), context);
    }

    @Override
    public void failure(AuditActor actor, AuditEventType type, Map<String, Object> context) {
        LOG.warn("{} {} failed {}", actor.urn(), type.toTypeString(), context);
    }
}
