// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.Filter;

import java.util.Set;

/** Matches the messages of one stream. */
public record StreamFilter(@JsonProperty("id") String streamId) implements Filter {
    public static final String NAME = "stream";

    @Override
    public Set<Filter> filters() {
        return Set.of();
    }
}
