// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The order of a search type's results by one field. */
public record Sort(@JsonProperty("field") String field, @JsonProperty("order") Order order) {
    public enum Order {
        ASC,
        DESC
    }
}
