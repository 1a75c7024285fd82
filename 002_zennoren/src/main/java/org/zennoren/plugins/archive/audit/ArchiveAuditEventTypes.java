package org.zennoren.plugins.archive.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * Every type gets the "archive:" prefix, so the values read as "archive:archive:create" and
 * similar. Changing the prefix or a suffix changes the exact string that audit consumers match
 * against.
 */
public class ArchiveAuditEventTypes implements PluginAuditEventTypes {
    /**
     * The namespace used for all archive audit event types.
     */
    private static final String NAMESPACE = "archive:";

    /**
     * An archive has been created
     */
    public static final String ARCHIVE_CREATE = NAMESPACE + "archive:create";

    /**
     * An archive has been deleted
     */
    public static final String ARCHIVE_DELETE = NAMESPACE + "archive:delete";

    /**
     * An archive has been restored
     */
    public static final String ARCHIVE_RESTORE = NAMESPACE + "archive:restore";

    /**
     * The archive configuration has been updated.
     */
    public static final String ARCHIVE_CONFIG_UPDATE = NAMESPACE + "archive_config:update";

    /**
     * An archive create job has been started
     */
    public static final String ARCHIVE_CREATE_JOB_START = NAMESPACE + "archive_create_job:start";

    /**
     * An archive create job has been stopped
     */
    public static final String ARCHIVE_CREATE_JOB_STOP = NAMESPACE + "archive_create_job:stop";

    /**
     * An Elasticsearch index has been closed
     */
    public static final String ARCHIVE_ES_INDEX_CLOSE = NAMESPACE + "es_index:close";

    /**
     * An Elasticsearch index has been created
     */
    public static final String ARCHIVE_ES_INDEX_CREATE = NAMESPACE + "es_index:create";

    /**
     * An Elasticsearch index has been deleted
     */
    public static final String ARCHIVE_ES_INDEX_DELETE = NAMESPACE + "es_index:delete";

    /**
     * An archive restore job has been started
     */
    public static final String ARCHIVE_RESTORE_JOB_START = NAMESPACE + "archive_restore_job:start";

    /**
     * An archive restore job has been stopped
     */
    public static final String ARCHIVE_RESTORE_JOB_STOP = NAMESPACE + "archive_restore_job:stop";

    /**
     * The archive catalog has been rebuilt
     */
    public static final String ARCHIVE_CATALOG_REBUILD = NAMESPACE + "archive_catalog:rebuild";

    /**
     * An archive backend has been created
     */
    public static final String ARCHIVE_BACKEND_CREATE = NAMESPACE + "archive_backend:create";

    /**
     * An archive backend has been updated
     */
    public static final String ARCHIVE_BACKEND_UPDATE = NAMESPACE + "archive_backend:update";

    /**
     * An archive backend has been deleted
     */
    public static final String ARCHIVE_BACKEND_DELETE = NAMESPACE + "archive_backend:delete";

    /**
     * A constant is only reported by auditEventTypes() if it is also added here. A new constant
     * left out of this set is never registered. The builder keeps insertion order and ignores
     * duplicates.
     */
    private static final Set<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(ARCHIVE_CREATE)
            .add(ARCHIVE_DELETE)
            .add(ARCHIVE_RESTORE)
            .add(ARCHIVE_CONFIG_UPDATE)
            .add(ARCHIVE_CREATE_JOB_START)
            .add(ARCHIVE_CREATE_JOB_STOP)
            .add(ARCHIVE_RESTORE_JOB_START)
            .add(ARCHIVE_RESTORE_JOB_STOP)
            .add(ARCHIVE_ES_INDEX_CLOSE)
            .add(ARCHIVE_ES_INDEX_CREATE)
            .add(ARCHIVE_ES_INDEX_DELETE)
            .add(ARCHIVE_CATALOG_REBUILD)
            .add(ARCHIVE_BACKEND_CREATE)
            .add(ARCHIVE_BACKEND_UPDATE)
            .add(ARCHIVE_BACKEND_DELETE)
            .build();

    /**
     * Returns the shared immutable set, so callers cannot alter the registered types.
     */
    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
