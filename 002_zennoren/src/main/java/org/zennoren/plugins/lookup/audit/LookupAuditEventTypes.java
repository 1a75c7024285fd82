/*
 * Declares the audit event type names for creating, updating and deleting MongoDB data adapter
 * entries, and hands all four to the audit system as one immutable set.
 */
package org.zennoren.plugins.lookup.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * The audit event types of the MongoDB data adapter's entry endpoints, "lookup:" plus the object
 * and the action.
 */
public class LookupAuditEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "lookup:";

    public static final String MONGODB_DATA_ADAPTER_ENTRY_CREATE = NAMESPACE + "mongodb_data_adapter_entry:create";
    public static final String MONGODB_DATA_ADAPTER_ENTRY_UPDATE = NAMESPACE + "mongodb_data_adapter_entry:update";
    public static final String MONGODB_DATA_ADAPTER_ENTRY_DELETE = NAMESPACE + "mongodb_data_adapter_entry:delete";
    public static final String MONGODB_DATA_ADAPTER_ENTRIES_DELETE = NAMESPACE + "mongodb_data_adapter_entries:delete";

    /**
     * A new event name must also be added to this set, or auditEventTypes won't report it. The
     * same set instance is returned on every call.
     */
    private static final Set<String> EVENT_TYPES = ImmutableSet.of(
            MONGODB_DATA_ADAPTER_ENTRY_CREATE,
            MONGODB_DATA_ADAPTER_ENTRY_UPDATE,
            MONGODB_DATA_ADAPTER_ENTRY_DELETE,
            MONGODB_DATA_ADAPTER_ENTRIES_DELETE);

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
