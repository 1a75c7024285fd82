// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.results;

import java.util.Optional;

/** Search type results that can be cut down to one page. */
public interface PaginableResults<T> {
    String type();

    Optional<String> name();

    T withResultsLimitedTo(int page, int perPage);
}
