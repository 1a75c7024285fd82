/*
 * Names the audit event types of anomaly detection and tells the audit log how to render them.
 * Each type string is a namespace, an object and an action joined by colons, such as
 * anomaly:config:update. The Formatter keys its descriptors by the namespace and object part, and
 * each action it declares matches the last segment.
 */
package org.zennoren.plugins.securityapp.anomaly.audit;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

public class AnomalyDetectionAuditEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "anomaly";
    private static final String CONFIG = "config";
    private static final String DEFINITION = "definition";
    private static final String ANOMALY_CONFIG = NAMESPACE + ":" + CONFIG;
    private static final String ANOMALY_DEF = NAMESPACE + ":" + DEFINITION;

    public static final String ANOMALY_CONFIG_UPDATE = ANOMALY_CONFIG + ":update";
    /**
     * Shares the anomaly:config object with ANOMALY_CONFIG_UPDATE, so the Formatter renders it
     * through that descriptor's updateEventDefinition action.
     */
    public static final String ANOMALY_EVENT_UPDATE = ANOMALY_CONFIG + ":updateEventDefinition";
    public static final String ANOMALY_DEFINITION_CREATE = ANOMALY_DEF + ":create";
    public static final String ANOMALY_DEFINITION_UPDATE = ANOMALY_DEF + ":update";
    public static final String ANOMALY_DEFINITION_DELETE = ANOMALY_DEF + ":delete";

    /**
     * Holds all five public type strings in an unmodifiable set; a new type must be added here for
     * auditEventTypes to report it.
     */
    private static final Set<String> EVENTS =
            Stream.of(
                            ANOMALY_CONFIG_UPDATE,
                            ANOMALY_EVENT_UPDATE,
                            ANOMALY_DEFINITION_CREATE,
                            ANOMALY_DEFINITION_UPDATE,
                            ANOMALY_DEFINITION_DELETE
                    )
                    .collect(Collectors.collectingAndThen(
                            Collectors.toSet(),
                            Collections::unmodifiableSet
                    ));

    @Override
    public Set<String> auditEventTypes() {
        return EVENTS;
    }

    /**
     * Holds the format descriptors that turn raw audit entries for these types into readable
     * messages.
     */
    public static class Formatter {
        private static final GraylogURN URN = new GraylogURN();

        /**
         * For the config object, id and enabled come from the request entity, so with id abc and
         * enabled true the update action renders as Anomaly detector 'abc' enabled., and with
         * enabled false as disabled; for the definition object, id lists two paths, the request
         * entity id and then the first id path parameter.
         */
        public static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
                .put(ANOMALY_CONFIG, FormatDescriptor
                        .buildObject(URN.pluginURN(NAMESPACE, CONFIG))
                        .addAttribute("id", "$.request_entity.id")
                        .addAttribute("enabled", "$.request_entity.enabled")
                        .addAction("update",
                                "Anomaly detector '${id}' ${if enabled}enabled${else}disabled${end}.")
                        .addAction("updateEventDefinition",
                                "Event definition for anomaly detector '${id}' ${if enabled}enabled${else}disabled${end}.")
                        .build())
                .put(ANOMALY_DEF, FormatDescriptor
                        .buildObject(URN.pluginURN(NAMESPACE, DEFINITION))
                        .addAttribute("id", "$.request_entity.id", "$.path_params.id[0]")
                        .addAttribute("name", "$.request_entity.name")
                        .addAction("create",
                                "Anomaly detector '${name}' created.")
                        .addAction("update",
                                "Anomaly detector '${id}' updated.")
                        .addAction("delete",
                                "Anomaly detector '${id}' deleted.")
                        .build())
                .build();
    }
}
