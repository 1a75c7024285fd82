/*
 * Declares the two audit event type strings that the REST resource attaches to its add and remove
 * endpoints. Both carry the watchlist: prefix and are exposed as one immutable set.
 */
package org.zennoren.plugins.watchlist;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class WatchlistAuditEventTypes implements PluginAuditEventTypes {

    private static final String NAMESPACE = "watchlist:";

    public static final String WATCHLIST_ENTRY_ADD = NAMESPACE + "entry:add";

    public static final String WATCHLIST_ENTRY_REMOVE = NAMESPACE + "entry:remove";
    
    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(WATCHLIST_ENTRY_ADD)
            .add(WATCHLIST_ENTRY_REMOVE)
            .build();


    @Override
    public Set<String> auditEventTypes() { return EVENT_TYPES; }
}
