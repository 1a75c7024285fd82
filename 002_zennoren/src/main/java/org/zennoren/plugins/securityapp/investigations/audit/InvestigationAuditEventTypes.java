/*
 * Declares the audit event type names for investigations, notes, statuses, priorities and AI
 * terms, and registers them with the audit log through auditEventTypes. The nested Formatter
 * supplies the descriptors that render each event as readable text. Every name has the form
 * namespace:object:action. The Formatter map is keyed by the namespace:object prefix, and each
 * descriptor's actions are keyed by the last segment, so a type such as investigations:note:update
 * is described by the note descriptor's update action.
 */
package org.zennoren.plugins.securityapp.investigations.audit;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

public class InvestigationAuditEventTypes implements PluginAuditEventTypes {
    /**
     * These private segment names are shared by the public constants and the Formatter keys, so
     * both are built from the same strings.
     */
    private static final String NAMESPACE = "investigations";
    private static final String INVESTIGATION = "investigation";
    private static final String NOTE = "note";
    private static final String STATUS = "status";
    private static final String PRIORITY = "priority";
    private static final String AI_TERMS_AND_CONDITIONS = "ai_terms_and_conditions";

    /**
     * Each constant joins namespace, object and action with colons; for example, "investigations",
     * "investigation" and ":create" give "investigations:investigation:create". The AI
     * enable/disable and AI report constants also use the investigation object, so the
     * investigation descriptor renders them.
     */
    public static final String INVESTIGATION_CREATE = NAMESPACE + ":" + INVESTIGATION + ":create";
    public static final String INVESTIGATION_UPDATE = NAMESPACE + ":" + INVESTIGATION + ":update";
    public static final String INVESTIGATION_ARCHIVE = NAMESPACE + ":" + INVESTIGATION + ":archive";
    public static final String INVESTIGATION_DELETE = NAMESPACE + ":" + INVESTIGATION + ":delete";
    public static final String INVESTIGATION_SUMMARY = NAMESPACE + ":" + INVESTIGATION + ":summary";
    public static final String INVESTIGATION_ENABLE_NOTIFICATIONS = NAMESPACE + ":" + INVESTIGATION + ":enableNotifications";
    public static final String INVESTIGATION_ENABLE_AI_REPORTS = NAMESPACE + ":" + INVESTIGATION + ":enableAiReports";
    public static final String INVESTIGATION_DISABLE_AI_REPORTS = NAMESPACE + ":" + INVESTIGATION + ":disableAiReports";
    public static final String AI_ENABLE = NAMESPACE + ":" + INVESTIGATION + ":enableAi";
    public static final String AI_DISABLE = NAMESPACE + ":" + INVESTIGATION + ":disableAi";
    public static final String NOTE_CREATE = NAMESPACE + ":" + NOTE + ":create";
    public static final String NOTE_UPDATE = NAMESPACE + ":" + NOTE + ":update";
    public static final String NOTE_DELETE = NAMESPACE + ":" + NOTE + ":delete";
    public static final String INVESTIGATION_BULK_UPDATE = NAMESPACE + ":" + INVESTIGATION + ":bulkUpdate";
    public static final String INVESTIGATION_BULK_ARCHIVE = NAMESPACE + ":" + INVESTIGATION + ":bulkArchive";
    public static final String INVESTIGATION_BULK_DELETE = NAMESPACE + ":" + INVESTIGATION + ":bulkDelete";
    public static final String INVESTIGATION_STATUS_CREATE = NAMESPACE + ":" + STATUS + ":create";
    public static final String INVESTIGATION_STATUS_UPDATE = NAMESPACE + ":" + STATUS + ":update";
    public static final String INVESTIGATION_STATUS_DELETE = NAMESPACE + ":" + STATUS + ":delete";
    public static final String INVESTIGATION_PRIORITY_CREATE = NAMESPACE + ":" + PRIORITY + ":create";
    public static final String INVESTIGATION_PRIORITY_UPDATE = NAMESPACE + ":" + PRIORITY + ":update";
    public static final String INVESTIGATION_PRIORITY_DELETE = NAMESPACE + ":" + PRIORITY + ":delete";
    /**
     * This is the only constant built on the ai_terms_and_conditions object, giving
     * "investigations:ai_terms_and_conditions:accept". It pairs with that descriptor's single
     * accept action.
     */
    public static final String AI_TERMS_ACCEPTED = NAMESPACE + ":" + AI_TERMS_AND_CONDITIONS + ":accept";

    /**
     * Holds all 23 public constants declared above. ImmutableSet keeps insertion order and cannot
     * change after build, so the set returned by auditEventTypes is shared by every caller.
     */
    private static final Set<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(INVESTIGATION_CREATE)
            .add(INVESTIGATION_UPDATE)
            .add(INVESTIGATION_ARCHIVE)
            .add(INVESTIGATION_DELETE)
            .add(INVESTIGATION_SUMMARY)
            .add(INVESTIGATION_ENABLE_NOTIFICATIONS)
            .add(NOTE_CREATE)
            .add(NOTE_UPDATE)
            .add(NOTE_DELETE)
            .add(INVESTIGATION_BULK_UPDATE)
            .add(INVESTIGATION_BULK_ARCHIVE)
            .add(INVESTIGATION_BULK_DELETE)
            .add(INVESTIGATION_STATUS_CREATE)
            .add(INVESTIGATION_STATUS_UPDATE)
            .add(INVESTIGATION_STATUS_DELETE)
            .add(INVESTIGATION_PRIORITY_CREATE)
            .add(INVESTIGATION_PRIORITY_UPDATE)
            .add(INVESTIGATION_PRIORITY_DELETE)
            .add(INVESTIGATION_ENABLE_AI_REPORTS)
            .add(INVESTIGATION_DISABLE_AI_REPORTS)
            .add(AI_ENABLE)
            .add(AI_DISABLE)
            .add(AI_TERMS_ACCEPTED)
            .build();

    /**
     * Returns the same static set on every call; no copy is made.
     */
    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }

    /**
     * Groups the descriptor map with the URN helper used to build it; both are created once, when
     * the class is initialised.
     */
    public static class Formatter {
        /**
         * One URN helper serves all five descriptors, each getting a plugin URN built from the
         * namespace and its own object segment.
         */
        private static final GraylogURN URN = new GraylogURN();
        /**
         * Maps each namespace:object prefix to a descriptor. Its attributes each list several JSON
         * paths into the audited data (response entity, path parameters, request entity or
         * top-level fields), and its action templates insert attributes by ${name}. For example, a
         * bulk archive reads ids from every request entry but reads archiveStatus only from the
         * first request. enableNotifications picks "enabled" or "disabled" from the
         * notificationsEnabled path parameter using the ${if}...${else}...${end} form. The AI
         * terms descriptor declares no attributes, so its accept message is fixed text.
         */
        public static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
                .put(NAMESPACE + ":" + INVESTIGATION, FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, INVESTIGATION))
                        .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]", "$.path_params.investigationId[0]", "$.id")
                        .addAttribute("ids", "$.request_entity.requests[*].id", "$.request_entity.ids[*]")
                        .addAttribute("name", "$.response_entity.name", "$.name")
                        .addAttribute("archiveStatus", "$.request_entity.requests[0].archived", "$.path_params.archive[0]")
                        .addAttribute("notificationsEnabled", "$.path_params.notificationsEnabled[0]")
                        .addAction("create", "Investigation ${name} created with ID ${id}.")
                        .addAction("update", "Investigation ${id} updated.")
                        .addAction("delete", "Investigation ${id} deleted.")
                        .addAction("archive", "Archive status updated for investigation ${id}."
                                + " Archived status: ${archiveStatus}.")
                        .addAction("bulkUpdate", "Bulk update for investigations: ${ids}.")
                        .addAction("bulkArchive", "Bulk update archive status for investigations: ${ids}."
                                + " Archived status: ${archiveStatus}.")
                        .addAction("bulkDelete", "Bulk delete investigations: ${ids}.")
                        .addAction("enableNotifications", "Investigation assignment notifications were ${if notificationsEnabled}enabled${else}disabled${end}.")
                        .addAction("enableAiReports", "Investigations AI reporting was enabled.")
                        .addAction("disableAiReports", "Investigations AI reporting was disabled.")
                        .addAction("enableAi", "AI functionality was enabled.")
                        .addAction("disableAi", "AI functionality was disabled.")
                        .build())
                .put(NAMESPACE + ":" + STATUS, FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, STATUS))
                        .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]", "$.id")
                        .addAttribute("status", "$.response_entity.status", "$.status")
                        .addAction("create", "Investigation status '${status}' created with ID ${id}.")
                        .addAction("update", "Investigation status ${id} updated.")
                        .addAction("delete", "Investigation status ${id} deleted.")
                        .build())
                .put(NAMESPACE + ":" + PRIORITY, FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, PRIORITY))
                        .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]", "$.id")
                        .addAttribute("priority", "$.response_entity.text", "$.priority")
                        .addAction("create", "Investigation priority '${priority}' created with ID ${id}.")
                        .addAction("update", "Investigation priority ${id} updated.")
                        .addAction("delete", "Investigation priority ${id} deleted.")
                        .build())
                .put(NAMESPACE + ":" + NOTE, FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, NOTE))
                        .addAttribute("investigationId", "$.path_params.investigationId[0]")
                        .addAttribute("noteId", "$.path_params.noteId[0]")
                        .addAction("create", "New note added to investigation ${investigationId}.")
                        .addAction("update", "Note ${noteId} updated in investigation ${investigationId}.")
                        .addAction("delete", "Note ${noteId} deleted from investigation ${investigationId}.")
                        .build())
                .put(NAMESPACE + ":" + AI_TERMS_AND_CONDITIONS, FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, AI_TERMS_AND_CONDITIONS))
                        .addAction("accept", "Terms and conditions related to AI usage in Graylog have been accepted")
                        .build())
                .build();
    }
}
