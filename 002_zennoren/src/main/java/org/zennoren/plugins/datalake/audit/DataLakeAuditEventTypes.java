package org.zennoren.plugins.datalake.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * Audit event types of the Data Lake resources, each shaped "data_lake:<object>:<action>".
 */
public class DataLakeAuditEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "data_lake";

    public static final String BACKEND_UPDATE = NAMESPACE + ":backend:update";
    public static final String BACKEND_DELETE = NAMESPACE + ":backend:delete";
    public static final String JOB_RESTORE = NAMESPACE + ":job:restore";
    public static final String JOB_DELETE = NAMESPACE + ":job:delete";
    public static final String JOB_OPTIMIZE = NAMESPACE + ":job:optimize";
    public static final String RESTORED_ARCHIVE_DELETE = NAMESPACE + ":restored_archive:delete";
    public static final String STREAM_CONFIG_UPDATE = NAMESPACE + ":stream_config:update";
    public static final String TRIGGER_CANCEL = NAMESPACE + ":trigger:cancel";

    private static final Set<String> EVENT_TYPES = ImmutableSet.of(
            BACKEND_UPDATE, BACKEND_DELETE, JOB_RESTORE, JOB_DELETE, JOB_OPTIMIZE,
            RESTORED_ARCHIVE_DELETE, STREAM_CONFIG_UPDATE, TRIGGER_CANCEL);

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
