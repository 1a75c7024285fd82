// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchfilters.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A search filter stored with its query inside the search, not referring to a stored filter. */
public record InlineQueryStringSearchFilter(@JsonProperty("id") String id,
                                            @JsonProperty("title") String title,
                                            @JsonProperty("description") String description,
                                            @JsonProperty("queryString") String queryString,
                                            @JsonProperty("negation") boolean negation,
                                            @JsonProperty("disabled") boolean disabled) implements UsedSearchFilter {
    public static final String TYPE = "inlineQueryString";
}
