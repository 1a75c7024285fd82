/*
 * Declares the audit event types for Sigma repository actions and how their audit messages are
 * built. Every event type follows the pattern "sigma:repository:<action>", and auditEventTypes
 * hands the whole set to the audit log plugin interface. The nested Formatter holds one descriptor
 * under the key "sigma:repository". Its attributes are pulled from the audited request and
 * response by JSON paths, and each action suffix has a message template that uses those attributes
 * as ${...} placeholders.
 */
package org.zennoren.plugins.securityapp.sigma.audit;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

public class GitRepositoryAuditEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "sigma";
    private static final String REPOSITORY = "repository";

    /**
     * Each suffix here matches an addAction name in Formatter; a new action needs a constant, an
     * entry in EVENT_TYPES and a template kept in step.
     */
    public static final String REPOSITORY_CREATE = NAMESPACE + ":" + REPOSITORY + ":" + "create";
    public static final String REPOSITORY_CREATE_DEFAULT = NAMESPACE + ":" + REPOSITORY + ":" + "createDefault";
    public static final String REPOSITORY_UPDATE = NAMESPACE + ":" + REPOSITORY + ":" + "update";
    public static final String REPOSITORY_DELETE = NAMESPACE + ":" + REPOSITORY + ":" + "delete";
    public static final String REPOSITORY_REFRESH = NAMESPACE + ":" + REPOSITORY + ":" + "refresh";
    public static final String REPOSITORY_IMPORT_ALL = NAMESPACE + ":" + REPOSITORY + ":" + "importAll";
    public static final String REPOSITORY_DELETE_BULK = NAMESPACE + ":" + REPOSITORY + ":" + "deleteBulk";

    /**
     * Only the types in this set are returned by auditEventTypes, so a constant left out of it is
     * not reported as an event type.
     */
    private static final Set<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(REPOSITORY_CREATE)
            .add(REPOSITORY_CREATE_DEFAULT)
            .add(REPOSITORY_UPDATE)
            .add(REPOSITORY_DELETE)
            .add(REPOSITORY_REFRESH)
            .add(REPOSITORY_IMPORT_ALL)
            .add(REPOSITORY_DELETE_BULK)
            .build();

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }

    public static class Formatter {

        private static final GraylogURN URN = new GraylogURN();

        /**
         * Keyed by namespace and object without the action, so one descriptor serves all seven
         * repository actions.
         */
        public static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
                .put(NAMESPACE + ":" + REPOSITORY, FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, REPOSITORY))
                        .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]", "$.id", "$.request_entity.id")
                        .addAttribute("ids", "$.request_entity.ids[*]")
                        .addAttribute("name", "$.request_entity.name")
                        .addAttribute("successCount", "$.response_entity.success_count")
                        .addAttribute("failureCount", "$.response_entity.failure_count")
                        .addAction("create", "Sigma repository ${name} created.")
                        .addAction("createDefault", "Default SigmaHQ repository created.")
                        .addAction("update", "Sigma repository ${id} updated.")
                        .addAction("delete", "Sigma repository ${id} deleted.")
                        .addAction("refresh", "Sigma repository ${id} refreshed.")
                        .addAction("importAll", "Imported all Sigma rules from repository ${id} with ${successCount} successes and ${failureCount} failures.")
                        .addAction("deleteBulk", "Sigma repositories ${ids} deleted with ${successCount} successes and ${failureCount} failures.")
                        .build())
                .build();
    }
}
