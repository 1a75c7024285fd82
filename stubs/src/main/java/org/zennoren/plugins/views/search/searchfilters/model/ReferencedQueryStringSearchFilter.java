// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchfilters.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A reference to a stored query-string filter, with the copy of its content last seen. */
public record ReferencedQueryStringSearchFilter(@JsonProperty("id") String id,
                                                @JsonProperty("title") String title,
                                                @JsonProperty("description") String description,
                                                @JsonProperty("queryString") String queryString,
                                                @JsonProperty("negation") boolean negation,
                                                @JsonProperty("disabled") boolean disabled) implements ReferencedSearchFilter {
    public static final String TYPE = "referenced";

    /** The same content as an inline filter, which no longer depends on the stored one. */
    public InlineQueryStringSearchFilter toInlineRepresentation() {
        return new InlineQueryStringSearchFilter(id, title, description, queryString, negation, disabled);
    }
}
