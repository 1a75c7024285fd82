/*
 * Declares the audit event type strings for security events and tells the audit log how to render
 * them. Each type is built as NAMESPACE:EVENT:action, for example security_events:event:create,
 * and auditEventTypes hands out the set of all five. The nested Formatter maps the shared prefix
 * security_events:event to one descriptor whose action names match those final segments.
 */
package org.zennoren.plugins.securityapp.events.audit;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

public class SecurityEventAuditEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "security_events";
    private static final String EVENT = "event";
    public static final String SECURITY_EVENT_CREATE = NAMESPACE + ":" + EVENT + ":create";
    public static final String SECURITY_EVENT_UPDATE = NAMESPACE + ":" + EVENT + ":update";
    public static final String BULK_SET_OWNER = NAMESPACE + ":" + EVENT + ":bulkUpdateOwner";
    public static final String BULK_SET_STATUS = NAMESPACE + ":" + EVENT + ":bulkUpdateStatus";
    public static final String BULK_ADD_NOTE = NAMESPACE + ":" + EVENT + ":bulkAddNote";

    /**
     * Built as an ImmutableSet, so callers of auditEventTypes share this one instance and any
     * attempt to change it fails.
     */
    private static final Set<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(SECURITY_EVENT_CREATE)
            .add(SECURITY_EVENT_UPDATE)
            .add(BULK_SET_OWNER)
            .add(BULK_SET_STATUS)
            .add(BULK_ADD_NOTE)
            .build();

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }

    public static class Formatter {
        private static final GraylogURN URN = new GraylogURN();

        /**
         * Keyed by security_events:event rather than by a full type; each of the five addAction
         * names, such as bulkUpdateOwner, equals the final segment of one constant above.
         */
        public static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
                .put(NAMESPACE + ":" + EVENT, FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, EVENT))
                        .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]")
                        .addAttribute("eventId", "$.request_entity.requests[*].event_id")
                        .addAttribute("owner", "$.response_entity.owner", "$.request_entity.owner_id")
                        .addAttribute("status", "$.request_entity.status")
                        .addAttribute("notes", "$.request_entity.notes")
                        .addAttribute("eventIds", "$.request_entity.event_ids")
                        .addAction("create", "Security event created with ID ${id} for event ${eventId}.")
                        .addAction("update", "Security event with ID ${id} for event ${eventId} updated.")
                        .addAction("bulkUpdateOwner", "Security events with IDs ${eventIds} updated with owner ${owner}.")
                        .addAction("bulkUpdateStatus", "Security events with IDs ${eventIds} updated with status ${status}.")
                        .addAction("bulkAddNote", "Security events with IDs ${eventIds} updated with new note.")
                        .build())
                .build();
    }
}
