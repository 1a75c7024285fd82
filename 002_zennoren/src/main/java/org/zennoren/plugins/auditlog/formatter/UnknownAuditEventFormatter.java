/*
 * Formats an audit event for which no specific formatter exists, keeping only the actor and the
 * event type and dropping the JSON context. The nested event class answers every getter straight
 * from those two objects.
 */
package org.zennoren.plugins.auditlog.formatter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventType;
import org.graylog2.audit.formatter.AuditEventFormatter;
import org.graylog2.audit.formatter.FormattedAuditEvent;

/**
 * Formats an event that no descriptor knows: only actor and type, no attributes.
 */
public class UnknownAuditEventFormatter implements AuditEventFormatter {
    @Override
    public FormattedAuditEvent format(AuditActor actor, AuditEventType type, JsonNode context) {
        // The context is ignored, so the event carries no attributes.
        return new UnknownFormattedAuditEvent(actor, type);
    }

    public static class UnknownFormattedAuditEvent implements FormattedAuditEvent {
        private final AuditActor actor;
        private final AuditEventType type;

        public UnknownFormattedAuditEvent(AuditActor actor, AuditEventType type) {
            this.actor = actor;
            this.type = type;
        }

        @Override
        public String actorUrn() {
            return actor.urn();
        }

        @Override
        public String namespace() {
            return type.namespace();
        }

        @Override
        public String objectUrn() {
            // Returns the event type's object name unchanged; nothing is built through GraylogURN
            // here.
            return type.object();
        }

        @Override
        public String action() {
            return type.action();
        }

        @Override
        public String messageTemplate() {
            // Uses only the actor, namespace, object and action placeholders, because attributes()
            // supplies nothing else to fill in.
            return "${actor} - [${namespace}]${object} ${action}";
        }

        @Override
        public Map<String, Object> attributes() {
            return Map.of();
        }
    }
}
