/*
 * Holds the license plugin's audit event type names as public string constants and reports them,
 * as one immutable set, through the PluginAuditEventTypes interface.
 */
package org.zennoren.plugins.license.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * Lists the audit event types the license plugin emits. All names share the "license:" prefix.
 */
public class LicenseAuditEventTypes implements PluginAuditEventTypes {
    /**
     * Prefixed to every constant below, each of which adds its own segment, so LICENSE_CREATE
     * resolves to "license:license:create" and TRAFFIC_THRESHOLD_DETECTED to
     * "license:traffic_threshold:detected".
     */
    private static final String NAMESPACE = "license:";

    public static final String LICENSE_CREATE = NAMESPACE + "license:create";
    public static final String LICENSE_DELETE = NAMESPACE + "license:delete";
    public static final String LICENSE_DELETE_REQUEST = NAMESPACE + "license:delete_request";
    public static final String LICENSE_EXPIRED = NAMESPACE + "license:expired";
    public static final String LICENSE_EMAIL_EXPIRED = NAMESPACE + "license:email_expired";
    public static final String TRAFFIC_LIMIT_VIOLATION_ACKNOWLEDGED = NAMESPACE + "traffic_limit_violation:acknowledged";
    public static final String TRAFFIC_LIMIT_VIOLATION_SETTINGS_UPDATE = NAMESPACE + "traffic_limit_violation_settings:update";
    public static final String TRAFFIC_THRESHOLD_ACKNOWLEDGED = NAMESPACE + "traffic_threshold:acknowledged";
    public static final String TRAFFIC_THRESHOLD_DETECTED = NAMESPACE + "traffic_threshold:detected";
    public static final String TRAFFIC_THRESHOLD_EMAIL = NAMESPACE + "traffic_threshold:email";
    public static final String TRAFFIC_THRESHOLD_EXCEEDED = NAMESPACE + "traffic_threshold:exceeded";
    public static final String TRAFFIC_THRESHOLD_EMAIL_EXCEEDED = NAMESPACE + "traffic_threshold:email_exceeded";

    /**
     * A constant is reported only if it is listed here; ImmutableSet.of keeps the given order and
     * stores a repeated value once instead of rejecting it.
     */
    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.of(
            LICENSE_CREATE,
            LICENSE_DELETE,
            LICENSE_DELETE_REQUEST,
            LICENSE_EXPIRED,
            LICENSE_EMAIL_EXPIRED,
            TRAFFIC_LIMIT_VIOLATION_ACKNOWLEDGED,
            TRAFFIC_LIMIT_VIOLATION_SETTINGS_UPDATE,
            TRAFFIC_THRESHOLD_ACKNOWLEDGED,
            TRAFFIC_THRESHOLD_DETECTED,
            TRAFFIC_THRESHOLD_EMAIL,
            TRAFFIC_THRESHOLD_EXCEEDED,
            TRAFFIC_THRESHOLD_EMAIL_EXCEEDED
    );

    @Override
    public Set<String> auditEventTypes() {
        // Returns the same shared immutable set on each call, so callers cannot add or remove
        // types through it.
        return EVENT_TYPES;
    }
}
