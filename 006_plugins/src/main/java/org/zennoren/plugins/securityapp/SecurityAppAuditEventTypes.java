/*
 * Declares the audit event type names for anomaly detection configuration and definition changes
 * and hands them to the platform through auditEventTypes.
 */
package org.zennoren.plugins.securityapp;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graylog2.audit.PluginAuditEventTypes;

public class SecurityAppAuditEventTypes implements PluginAuditEventTypes {

    /**
     * Every event name is built by joining this prefix, a section and an action.
     */
    private static final String NAMESPACE = "graylog_security:";

    private static final String ANOMALY_CONFIG = NAMESPACE + "anomaly_config:";
    private static final String ANOMALY_DEF = NAMESPACE + "anomaly_definition:";

    /**
     * For example, this evaluates to "graylog_security:anomaly_config:update".
     */
    public static final String ANOMALY_CONFIG_UPDATE = ANOMALY_CONFIG + "update";

    public static final String ANOMALY_DEFINITION_CREATE = ANOMALY_DEF + "create";
    public static final String ANOMALY_DEFINITION_UPDATE = ANOMALY_DEF + "update";
    public static final String ANOMALY_DEFINITION_DELETE = ANOMALY_DEF + "delete";

    /**
     * Built once and wrapped unmodifiable, so callers of auditEventTypes share one set they cannot
     * change.
     */
    private static final Set<String> EVENTS = Stream.of(
            ANOMALY_CONFIG_UPDATE,
            ANOMALY_DEFINITION_CREATE,
            ANOMALY_DEFINITION_UPDATE,
            ANOMALY_DEFINITION_DELETE
    ).collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));

    @Override
    public Set<String> auditEventTypes() {
        return EVENTS;
    }
}
