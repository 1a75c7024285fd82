// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Names one run of a search: the run's id, the search's id and who ran it. */
public record SearchJobIdentifier(@JsonProperty("id") String id,
                                  @JsonProperty("search_id") String searchId,
                                  @JsonProperty("owner") String owner) {
}
