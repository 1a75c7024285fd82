// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchfilters.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A search filter applied to a query or widget, referenced by id or given inline. */
public record UsedSearchFilter(@JsonProperty("id") String id,
                               @JsonProperty("title") String title,
                               @JsonProperty("queryString") String queryString,
                               @JsonProperty("negation") boolean negation,
                               @JsonProperty("disabled") boolean disabled) {
}
