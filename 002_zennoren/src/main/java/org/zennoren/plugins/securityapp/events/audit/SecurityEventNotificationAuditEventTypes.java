/*
 * Registers the single audit event type for running a notification on security events, and gives
 * the audit formatter a way to describe it. The type string is namespace, event and the execute
 * action joined by colons, while the descriptor key uses namespace and event only.
 */
package org.zennoren.plugins.securityapp.events.audit;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

/**
 * Audit event type of notifications run by hand for security events:
 * "security_event_notifications:event:execute".
 */
public class SecurityEventNotificationAuditEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "security_event_notifications";
    private static final String EVENT = "event";
    public static final String SECURITY_EVENT_NOTIFICATION_EXECUTE = NAMESPACE + ":" + EVENT + ":execute";

    private static final Set<String> EVENT_TYPES = ImmutableSet.of(SECURITY_EVENT_NOTIFICATION_EXECUTE);

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }

    public static class Formatter {
        private static final GraylogURN URN = new GraylogURN();

        /**
         * Each attribute names two sources, a path parameter and a field of the request body. The
         * message can therefore be filled whether the ids come in the URL or in the body, where
         * the event ids field is plural.
         */
        public static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
                .put(NAMESPACE + ":" + EVENT, FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, EVENT))
                        .addAttribute("eventId", "$.path_params.eventId[0]", "$.request_entity.eventIds")
                        .addAttribute("notificationId", "$.path_params.notificationId[0]", "$.request_entity.notificationId")
                        .addAction("execute", "Notification ${notificationId} executed for security event ${eventId}.")
                        .build())
                .build();
    }
}
