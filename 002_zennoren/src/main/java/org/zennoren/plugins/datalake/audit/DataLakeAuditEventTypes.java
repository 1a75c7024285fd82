package org.zennoren.plugins.datawarehouse.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * Registers the audit event types of the Data Warehouse plugin. Each type is formed as namespace,
 * object, then action.
 */
public class DataWarehouseAuditEventTypes implements PluginAuditEventTypes {

    /**
     * Includes the trailing colon. The formatter passes it to pluginURN, and every constant below
     * starts with it.
     */
    public static final String NAMESPACE = "data_warehouse:";

    public static final String DATA_WAREHOUSE_CONFIG_UPDATE = "data_warehouse:config:update";
    public static final String DATA_WAREHOUSE_BACKEND_UPDATE = "data_warehouse:backend:update";
    public static final String DATA_WAREHOUSE_BACKEND_DELETE = "data_warehouse:backend:delete";
    public static final String DATA_WAREHOUSE_CONFIGURATION_CREATE = "data_warehouse:config:create";
    public static final String DATA_WAREHOUSE_CONFIGURATION_UPDATE = "data_warehouse:config:update";
    public static final String DATA_WAREHOUSE_CONFIGURATION_DELETE = "data_warehouse:config:delete";
    public static final String DATA_WAREHOUSE_JOB_RESTORE = "data_warehouse:job:restore";
    public static final String DATA_WAREHOUSE_JOB_DELETE = "data_warehouse:job:delete";
    public static final String DATA_WAREHOUSE_TRIGGER_CANCEL = "data_warehouse:trigger:cancel";
    public static final String DATA_WAREHOUSE_RESTORED_ARCHIVE_DELETE = "data_warehouse:restored_archive:delete";

    /**
     * An event type constant that is not added here is not returned by auditEventTypes.
     */
    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(DATA_WAREHOUSE_CONFIG_UPDATE)
            .add(DATA_WAREHOUSE_BACKEND_UPDATE)
            .add(DATA_WAREHOUSE_BACKEND_DELETE)
            .add(DATA_WAREHOUSE_CONFIGURATION_CREATE)
            .add(DATA_WAREHOUSE_CONFIGURATION_UPDATE)
            .add(DATA_WAREHOUSE_CONFIGURATION_DELETE)
            .add(DATA_WAREHOUSE_JOB_RESTORE)
            .add(DATA_WAREHOUSE_JOB_DELETE)
            .add(DATA_WAREHOUSE_TRIGGER_CANCEL)
            .add(DATA_WAREHOUSE_RESTORED_ARCHIVE_DELETE)
            .build();

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
