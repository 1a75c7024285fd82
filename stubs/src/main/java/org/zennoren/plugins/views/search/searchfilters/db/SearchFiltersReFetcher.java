// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchfilters.db;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

import java.util.List;

/** Brings the referenced filters that a stored search names up to date with the stored filters. */
public interface SearchFiltersReFetcher {
    List<UsedSearchFilter> reFetch(List<UsedSearchFilter> storedInSearch);

    boolean turnedOn();
}
