// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.db;

import com.google.inject.ImplementedBy;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchJob;

import java.util.Optional;

/** Keeps the search jobs that were started, so their results can be fetched by id. */
@ImplementedBy(InMemorySearchJobService.class)
public interface SearchJobService {
    SearchJob create(Search search, String owner);

    Optional<SearchJob> load(String id, String owner);
}
