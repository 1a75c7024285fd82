// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchfilters.db;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** The query strings of the enabled filters, negated ones wrapped in NOT. */
public class UsedSearchFiltersToQueryStringsMapper {
    public Set<String> map(Collection<UsedSearchFilter> filters) {
        final Set<String> queries = new LinkedHashSet<>();
        if (filters == null) {
            return queries;
        }
        for (UsedSearchFilter filter : filters) {
            if (filter.disabled() || filter.queryString() == null || filter.queryString().isBlank()) {
                continue;
            }
            queries.add(filter.negation() ? "NOT(" + filter.queryString() + ")" : filter.queryString());
        }
        return queries;
    }
}
