// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An error with a message; fatal when the search could not give any result. */
public record SimpleSearchError(@JsonProperty("description") String description,
                                @JsonProperty("fatal") boolean fatal) implements SearchError {
}
