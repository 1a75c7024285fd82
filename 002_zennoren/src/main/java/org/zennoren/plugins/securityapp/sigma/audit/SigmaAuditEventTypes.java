/*
 * Declares the audit event types for Sigma rule actions and how their audit messages are built.
 * Each type is "sigma:rule:<action>", and the twelve types are gathered into one set returned by
 * auditEventTypes. The nested Formatter registers a single descriptor under "sigma:rule". That
 * descriptor extracts id, success and failure counts and id lists from the audited request and
 * response by JSON paths. It maps each action suffix to a message template that refers to those
 * values through ${...} placeholders.
 */
package org.zennoren.plugins.securityapp.sigma.audit;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

public class SigmaAuditEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "sigma";
    private static final String RULE = "rule";

    /**
     * The part after the second colon must equal the name given to addAction in Formatter for that
     * action to have a matching template.
     */
    public static final String SIGMA_RULE_CREATE = NAMESPACE + ":" + RULE + ":" + "create";
    public static final String SIGMA_RULE_UPDATE = NAMESPACE + ":" + RULE + ":" + "update";
    public static final String SIGMA_RULE_DELETE = NAMESPACE + ":" + RULE + ":" + "delete";
    public static final String SIGMA_RULE_ENABLE = NAMESPACE + ":" + RULE + ":" + "enable";
    public static final String SIGMA_RULE_DISABLE = NAMESPACE + ":" + RULE + ":" + "disable";
    public static final String SIGMA_RULE_IMPORT = NAMESPACE + ":" + RULE + ":" + "import";
    public static final String SIGMA_RULE_DOWNLOAD = NAMESPACE + ":" + RULE + ":" + "download";
    public static final String SIGMA_RULE_UPLOAD = NAMESPACE + ":" + RULE + ":" + "upload";
    public static final String SIGMA_RULE_ENABLE_BULK = NAMESPACE + ":" + RULE + ":" + "enableBulk";
    public static final String SIGMA_RULE_DISABLE_BULK = NAMESPACE + ":" + RULE + ":" + "disableBulk";
    public static final String SIGMA_RULE_DELETE_BULK = NAMESPACE + ":" + RULE + ":" + "deleteBulk";
    public static final String SIGMA_RULE_ADD_NOTIFICATIONS_BULK = NAMESPACE + ":" + RULE + ":" + "addNotificationsBulk";

    /**
     * A new constant also has to be added here; only types in this set are exposed through
     * auditEventTypes.
     */
    private static final Set<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(SIGMA_RULE_CREATE)
            .add(SIGMA_RULE_UPDATE)
            .add(SIGMA_RULE_DELETE)
            .add(SIGMA_RULE_ENABLE)
            .add(SIGMA_RULE_DISABLE)
            .add(SIGMA_RULE_IMPORT)
            .add(SIGMA_RULE_DOWNLOAD)
            .add(SIGMA_RULE_UPLOAD)
            .add(SIGMA_RULE_ENABLE_BULK)
            .add(SIGMA_RULE_DISABLE_BULK)
            .add(SIGMA_RULE_DELETE_BULK)
            .add(SIGMA_RULE_ADD_NOTIFICATIONS_BULK)
            .build();

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }

    public static class Formatter {

        private static final GraylogURN URN = new GraylogURN();

        /**
         * One descriptor covers all twelve rule actions through the shared key "sigma:rule".
         */
        public static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
                .put(NAMESPACE + ":" + RULE, FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, RULE))
                        .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]", "$.id")
                        .addAttribute("successes", "$.response_entity.success_count")
                        .addAttribute("failures", "$.response_entity.failure_count")
                        .addAttribute("ids", "$.request_entity.ids[*]", "$.query_params.ruleIds")
                        .addAction("create", "Sigma rule created.")
                        .addAction("update", "Sigma rule ${id} updated.")
                        .addAction("delete", "Sigma rule ${id} deleted.")
                        .addAction("enable", "Sigma rule ${id} enabled.")
                        .addAction("disable", "Sigma rule ${id} disabled.")
                        .addAction("import", "Sigma rules bulk imported with ${successes} successes and ${failures} failures.")
                        .addAction("download", "Sigma rules downloaded: ${ids}.")
                        .addAction("upload", "Sigma rules uploaded with ${successes} successes and ${failures} failures.")
                        .addAction("enableBulk", "Sigma rules bulk enabled: ${ids}.")
                        .addAction("disableBulk", "Sigma rules bulk disabled: ${ids}.")
                        .addAction("deleteBulk", "Sigma rules bulk deleted: ${ids}.")
                        .addAction("addNotificationsBulk", "Sigma rules bulk add notifications: ${ids}.")
                        .build())
                .build();
    }
}
