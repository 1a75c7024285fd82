// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An error of a search run. */
public interface SearchError {
    @JsonProperty("description")
    String description();
}
