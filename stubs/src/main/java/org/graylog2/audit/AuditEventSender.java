// Stand-in for the host server's audit API: the server that loads the plug-ins is not part of this project.
package org.graylog2.audit;

import com.google.inject.ImplementedBy;

import java.util.Map;

/** Records audited events; without an audit log plug-in they go to the server log. */
@ImplementedBy(LoggingAuditEventSender.class)
public interface AuditEventSender {
    void success(AuditActor actor, AuditEventType type, Map<String, Object> context);

    void failure(AuditActor actor, AuditEventType type, Map<String, Object> context);

    default void success(AuditActor actor, String type) {
        success(actor, AuditEventType.create(type), Map.of());
    }

    default void success(AuditActor actor, String type, Map<String, Object> context) {
        success(actor, AuditEventType.create(type), context);
    }

    default void failure(AuditActor actor, String type) {
        failure(actor, AuditEventType.create(type), Map.of());
    }

    default void failure(AuditActor actor, String type, Map<String, Object> context) {
        failure(actor, AuditEventType.create(type), context);
    }
}
