/*
 * Declares the audit event type strings for report actions and hands them to the audit system as
 * one set through auditEventTypes. Each constant joins the shared "report:" prefix with an action
 * key. The set is built once from all eight constants when the class loads, so a new constant is
 * reported as a known type only if it is also added to the builder.
 */
package org.zennoren.plugins.report.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class ReportAuditEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "report:";

    /**
     * The prefix is put in front of a key that itself starts with "report:", so this value is
     * "report:report:create"; the other constants have the same shape.
     */
    public static final String REPORT_CREATE = NAMESPACE + "report:create";
    public static final String REPORT_DELETE = NAMESPACE + "report:delete";
    public static final String REPORT_UPDATE = NAMESPACE + "report:update";
    public static final String REPORT_CREATE_JOB_START = NAMESPACE + "report_create_job:start";
    public static final String REPORT_CREATE_JOB_STOP = NAMESPACE + "report_create_job:stop";
    public static final String REPORT_ACCESS_DOWNLOAD = NAMESPACE + "report_access:download";
    public static final String REPORT_ACCESS_EMAIL = NAMESPACE + "report_access:email";

    public static final String REPORT_CONFIG_UPDATE = NAMESPACE + "report_config:update";

    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(REPORT_CREATE)
            .add(REPORT_DELETE)
            .add(REPORT_UPDATE)
            .add(REPORT_CREATE_JOB_START)
            .add(REPORT_CREATE_JOB_STOP)
            .add(REPORT_ACCESS_DOWNLOAD)
            .add(REPORT_ACCESS_EMAIL)
            .add(REPORT_CONFIG_UPDATE)
            .build();

    @Override
    public Set<String> auditEventTypes() {
        // Returns the same immutable set on every call, so callers cannot add or remove types
        // through it.
        return EVENT_TYPES;
    }
}
