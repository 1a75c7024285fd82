// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.errors;

import org.zennoren.plugins.views.search.Query;

/** An error of one query of a search. */
public record QueryError(Query query, String description) implements SearchError {
}
