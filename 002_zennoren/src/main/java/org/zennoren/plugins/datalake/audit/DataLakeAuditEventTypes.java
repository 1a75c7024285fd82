/*
 * Declares the Data Lake plugin's audit event types as string constants and hands them to the
 * audit system as one immutable set. Every constant follows the pattern of namespace, object and
 * action, separated by colons.
 */
package org.zennoren.plugins.datalake.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * Registers the audit event types of the Data Lake plugin. Each type is formed as namespace,
 * object, then action.
 */
public class DataLakeAuditEventTypes implements PluginAuditEventTypes {

    /**
     * Prefix shared by every event type below. The constants spell it out in full rather than
     * building on this field.
     */
    public static final String NAMESPACE = "data_lake:";

    public static final String CONFIG_UPDATE = "data_lake:config:update";
    public static final String BACKEND_UPDATE = "data_lake:backend:update";
    public static final String BACKEND_DELETE = "data_lake:backend:delete";
    public static final String STREAM_CONFIG_UPDATE = "data_lake:stream_config:update";
    public static final String JOB_RESTORE = "data_lake:job:restore";
    public static final String JOB_DELETE = "data_lake:job:delete";
    public static final String JOB_OPTIMIZE = "data_lake:job:optimize";
    public static final String TRIGGER_CANCEL = "data_lake:trigger:cancel";
    public static final String RESTORED_ARCHIVE_DELETE = "data_lake:restored_archive:delete";

    /**
     * Built once at class load. Each listed constant must appear here to be returned by
     * auditEventTypes, so a new constant needs a matching add call.
     */
    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(CONFIG_UPDATE)
            .add(BACKEND_UPDATE)
            .add(BACKEND_DELETE)
            .add(STREAM_CONFIG_UPDATE)
            .add(JOB_RESTORE)
            .add(JOB_DELETE)
            .add(JOB_OPTIMIZE)
            .add(TRIGGER_CANCEL)
            .add(RESTORED_ARCHIVE_DELETE)
            .build();

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
