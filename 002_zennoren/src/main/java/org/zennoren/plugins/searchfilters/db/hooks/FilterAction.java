/*
 * Maps a query-string filter reference to what should take its place once the filter it points at
 * is deleted. Each constant holds a function, and an empty Optional means the reference is dropped
 * rather than replaced by its inline form.
 */
package org.zennoren.plugins.searchfilters.db.hooks;

import java.util.Optional;
import java.util.function.Function;

import org.zennoren.plugins.views.search.searchfilters.model.ReferencedQueryStringSearchFilter;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

public enum FilterAction {
    REMOVE(f -> Optional.empty()),
    REPLACE_WITH_INLINE(f -> Optional.of(f.toInlineRepresentation()));

    private final Function<ReferencedQueryStringSearchFilter, Optional<? extends UsedSearchFilter>> action;

    FilterAction(Function<ReferencedQueryStringSearchFilter, Optional<? extends UsedSearchFilter>> action) {
        this.action = action;
    }

    public Optional<? extends UsedSearchFilter> performAction(ReferencedQueryStringSearchFilter f) {
        return action.apply(f);
    }
}
