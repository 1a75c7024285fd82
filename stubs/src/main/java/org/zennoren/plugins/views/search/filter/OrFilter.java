// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.Filter;

import java.util.Set;

/** Matches what any of its filters matches. */
public record OrFilter(@JsonProperty("filters") Set<Filter> filters) implements Filter {
    public static final String NAME = "or";

    public OrFilter {
        filters = filters == null ? Set.of() : filters;
    }
}
