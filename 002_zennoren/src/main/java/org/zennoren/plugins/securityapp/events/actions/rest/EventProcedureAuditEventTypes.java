/*
 * Defines the audit event type strings for event procedures, steps and actions, each built as
 * `namespace:object:action`, and reports all of them to the audit system through
 * `auditEventTypes`. The nested `Formatter` maps each `namespace:object` prefix to a descriptor.
 * The descriptor pulls attributes out of the audited request and response by JSON path and picks a
 * message template by the last segment of the type. The REST resources reference these constants
 * in their `@AuditEvent` annotations, so the type string, its descriptor key and its action name
 * must stay consistent.
 */
package org.zennoren.plugins.securityapp.events.actions.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

public class EventProcedureAuditEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "event_procedures";
    private static final String PROCEDURE = "procedure";
    private static final String STEP = "step";
    private static final String ACTION = "action";

    private static final String CREATE = "create";
    private static final String UPDATE = "update";
    private static final String DELETE = "delete";
    private static final String EXECUTE = "execute";
    private static final String BULK_EXECUTE = "bulk_execute";

    /**
     * For example, `PROCEDURE_CREATE` is `"event_procedures:procedure:create"`. Its first two
     * segments match a `DESCRIPTORS` key, and `"create"` selects the `addAction` template.
     */
    public static final String PROCEDURE_CREATE = NAMESPACE + ":" + PROCEDURE + ":" + CREATE;
    public static final String PROCEDURE_UPDATE = NAMESPACE + ":" + PROCEDURE + ":" + UPDATE;
    public static final String PROCEDURE_DELETE = NAMESPACE + ":" + PROCEDURE + ":" + DELETE;

    public static final String STEP_CREATE = NAMESPACE + ":" + STEP + ":" + CREATE;
    public static final String STEP_UPDATE = NAMESPACE + ":" + STEP + ":" + UPDATE;
    public static final String STEP_DELETE = NAMESPACE + ":" + STEP + ":" + DELETE;

    /**
     * `ACTION_EXECUTE` is `"event_procedures:action:execute"`, used by the single-event GET
     * endpoint. `ACTION_BULK_EXECUTE` ends in `"bulk_execute"` for the POST endpoint.
     */
    public static final String ACTION_EXECUTE = NAMESPACE + ":" + ACTION + ":" + EXECUTE;
    public static final String ACTION_BULK_EXECUTE = NAMESPACE + ":" + ACTION + ":" + BULK_EXECUTE;

    /**
     * Only the types added here are returned to the audit system. A new constant that is not also
     * added to this set is not registered.
     */
    private static final Set<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(PROCEDURE_CREATE)
            .add(PROCEDURE_UPDATE)
            .add(PROCEDURE_DELETE)
            .add(STEP_CREATE)
            .add(STEP_UPDATE)
            .add(STEP_DELETE)
            .add(ACTION_EXECUTE)
            .add(ACTION_BULK_EXECUTE)
            .build();

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }

    public static class Formatter {
        private static final GraylogURN URN = new GraylogURN();
        /**
         * Keys are joined from the same segment constants as the type prefixes, so renaming a
         * segment keeps both in step. `id` is given several candidate paths (response entity,
         * first path parameter, top-level id) so one descriptor covers create, update and delete
         * entries. For actions, `stepId` is read from the query string or from the bulk body's
         * `step_id`, and `eventId` only from the query string, which is why the bulk template
         * names just the step.
         */
        public static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
                .put(String.join(":", NAMESPACE, PROCEDURE), FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, PROCEDURE))
                        .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]", "$.id")
                        .addAttribute("title", "$.request_entity.title")
                        .addAction(CREATE, "event procedure \"${title}\" created with ID ${id}")
                        .addAction(UPDATE, "event procedure ${id}/\"${title}\" updated")
                        .addAction(DELETE, "event procedure ${id} deleted")
                        .build())
                .put(String.join(":", NAMESPACE, STEP), FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, STEP))
                        .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]", "$.id")
                        .addAttribute("title", "$.request_entity.title")
                        .addAttribute("actionType", "$.request_entity.action.config.type")
                        .addAttribute("dashboardId", "$.request_entity.action.config.dashboard_id")
                        .addAttribute("searchId", "$.request_entity.action.config.saved_search")
                        .addAttribute("query", "$.request_entity.action.config.query")
                        .addAttribute("streams", "$.request_entity.action.config.streams")
                        .addAttribute("streamCategories", "$.request_entity.action.config.stream_categories")
                        .addAttribute("notificationId", "$.request_entity.action.config.notification_id")
                        .addAction(CREATE, "event procedure step \"${title}\" created with ID ${id}")
                        .addAction(UPDATE, "event procedure step ${id}/\"${title}\" updated")
                        .addAction(DELETE, "event procedure step ${id} deleted")
                        .build())
                .put(String.join(":", NAMESPACE, ACTION), FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, ACTION))
                        .addAttribute("stepId", "$.query_params.stepId[0]", "$.request_entity.step_id")
                        .addAttribute("eventId", "$.query_params.eventId[0]")
                        .addAttribute("eventIds", "$.request_entity.event_ids")
                        .addAction(EXECUTE, "event procedure action executed for step ${stepId} and event ${eventId}")
                        .addAction(BULK_EXECUTE, "event procedure action bulk executed for step ${stepId}")
                        .build())
                .build();
    }
}
