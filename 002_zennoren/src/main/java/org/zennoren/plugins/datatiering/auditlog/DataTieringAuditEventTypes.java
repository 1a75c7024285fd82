/*
 * Registers the two audit event types of the data tiering plugin, each built from a shared
 * namespace and object prefix, for example data_tiering:warm_tier_repository:create.
 */
package org.zennoren.plugins.datatiering.auditlog;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class DataTieringAuditEventTypes implements PluginAuditEventTypes {

    public static final String NAMESPACE = "data_tiering";

    /**
     * Kept private so callers use the full event strings; the formatter builds the same prefix
     * itself from NAMESPACE.
     */
    private static final String WARM_TIER_REPOSITORY_PREFIX = NAMESPACE + ":warm_tier_repository";

    public static final String WARM_TIER_REPOSITORY_CREATE = WARM_TIER_REPOSITORY_PREFIX + ":create";

    public static final String WARM_TIER_REPOSITORY_DELETE = WARM_TIER_REPOSITORY_PREFIX + ":delete";

    /**
     * An immutable set, so callers of auditEventTypes cannot change what is registered.
     */
    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(WARM_TIER_REPOSITORY_CREATE)
            .add(WARM_TIER_REPOSITORY_DELETE)
            .build();

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
