package org.zennoren.plugins.searchfilters.db;

import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * Invoked before a search filter is deleted.
 */
public interface PreDeleteFilterHook {

    /**
     * Called while the filter is still stored and before it is unregistered; an exception thrown
     * here stops the deletion.
     */
    void preDelete(final SearchFilter toBeDeleted, final SearchUser deleteInitiator);
}
