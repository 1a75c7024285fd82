/*
 * Defines the audit event type strings for creating, updating and deleting search filters and
 * returns them from auditEventTypes. Each one joins the namespace, the key and an action with
 * colons, for example search_filters:search_filter:create.
 */
package org.zennoren.plugins.searchfilters.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class SearchFiltersAuditEventTypes implements PluginAuditEventTypes {

    public static final String SEARCH_FILTER_NAMESPACE = "search_filters";

    public static final String SEARCH_FILTER_KEY = "search_filter";

    public static final String SEARCH_FILTER_PREFIX = SEARCH_FILTER_NAMESPACE + ":" + SEARCH_FILTER_KEY;

    public static final String SEARCH_FILTER_CREATE = SEARCH_FILTER_PREFIX  + ":" + "create";

    public static final String SEARCH_FILTER_UPDATE = SEARCH_FILTER_PREFIX  + ":" + "update";

    public static final String SEARCH_FILTER_DELETE = SEARCH_FILTER_PREFIX  + ":" + "delete";

    /**
     * The immutable set holds exactly these three actions. A new action constant is only returned
     * from auditEventTypes once it is also added here.
     */
    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(SEARCH_FILTER_CREATE)
            .add(SEARCH_FILTER_UPDATE)
            .add(SEARCH_FILTER_DELETE)
            .build();

    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
