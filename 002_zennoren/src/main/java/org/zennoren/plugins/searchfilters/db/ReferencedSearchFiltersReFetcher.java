/*
 * Refreshes the search filters stored in a search by replacing each by-reference filter with its
 * current version, loaded through SearchFilterService. Inline filters are left untouched. The
 * result is a new list with the same order and size as the input.
 */
package org.zennoren.plugins.searchfilters.db;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.plugins.views.search.searchfilters.db.SearchFiltersReFetcher;
import org.zennoren.plugins.views.search.searchfilters.model.ReferencedSearchFilter;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

public class ReferencedSearchFiltersReFetcher implements SearchFiltersReFetcher {

    private final SearchFilterService searchFilterService;

    @Inject
    public ReferencedSearchFiltersReFetcher(SearchFilterService searchFilterService) {
        this.searchFilterService = searchFilterService;
    }
    @Override
    public List<UsedSearchFilter> reFetch(List<UsedSearchFilter> storedInSearch) {
        if (turnedOn() && storedInSearch != null) {
            return storedInSearch.stream()
                    .map(usedSearchFilter -> {
                        if (usedSearchFilter instanceof ReferencedSearchFilter referencedSearchFilter) {
                            // The fresh copy is built from the database filter, but it takes
                            // negation and disabled from the stored entry, so a search that
                            // negated or switched off the filter keeps doing so.
                            final Optional<UsedSearchFilter> freshReference = searchFilterService.get(referencedSearchFilter.id())
                                    .map(dbFilter -> dbFilter.toUsedSearchFilter(usedSearchFilter.negation(), usedSearchFilter.disabled()));

                            // When the referenced filter is no longer in the database, the stored
                            // copy is kept rather than dropped.
                            return freshReference.orElse(usedSearchFilter);

                        } else {
                            return usedSearchFilter;
                        }
                    }).collect(Collectors.toList());
        }
        // A null list is returned as null.
        return storedInSearch;
    }

    @Override
    public boolean turnedOn() {
        return true;
    }
}
