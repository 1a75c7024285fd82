package org.zennoren.plugins.searchfilters.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.searchfilters.model.ReferencedQueryStringSearchFilter;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored search filter: a titled query string that searches, widgets, event definitions and
 * Sigma rules refer to by id. A missing scope reads as "DEFAULT".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SearchFilter(@Id @ObjectId @JsonProperty(FIELD_ID) @Nullable String id,
                           @JsonProperty(FIELD_TITLE) String title,
                           @JsonProperty(FIELD_DESCRIPTION) @Nullable String description,
                           @JsonProperty(FIELD_QUERY_STRING) String queryString,
                           @JsonProperty(FIELD_SCOPE) String scope) implements MongoEntity {
    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_QUERY_STRING = "queryString";
    public static final String FIELD_SCOPE = "scope";
    public static final String DEFAULT_SCOPE = "DEFAULT";

    public SearchFilter {
        scope = scope == null ? DEFAULT_SCOPE : scope;
    }

    /**
     * The reference a search stores for this filter, with the current content and the given flags.
     */
    public UsedSearchFilter toUsedSearchFilter(boolean negation, boolean disabled) {
        return new ReferencedQueryStringSearchFilter(id, title, description, queryString, negation, disabled);
    }
}
