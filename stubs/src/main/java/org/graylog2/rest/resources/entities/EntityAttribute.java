// Stand-in for the host server's entity list attribute: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.search.SearchQueryField;

import java.util.Objects;

/** One column of an entity list: its id, title, type and whether it is hidden, searchable and sortable. */
public record EntityAttribute(@JsonProperty("id") String id,
                              @JsonProperty("title") String title,
                              @JsonProperty("type") SearchQueryField.Type type,
                              @JsonProperty("hidden") boolean hidden,
                              @JsonProperty("searchable") boolean searchable,
                              @JsonProperty("sortable") boolean sortable,
                              @JsonProperty("filterable") boolean filterable,
                              @JsonProperty("filter_options") java.util.Set<FilterOption> filterOptions,
                              @JsonProperty("related_collection") String relatedCollection,
                              @JsonProperty("related_property") String relatedProperty) {
    public EntityAttribute(String id, String title, SearchQueryField.Type type, boolean hidden, boolean searchable, boolean sortable) {
        this(id, title, type, hidden, searchable, sortable, false, java.util.Set.of(), null, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String id;
        private String title;
        private SearchQueryField.Type type = SearchQueryField.Type.STRING;
        private boolean hidden = false;
        private boolean searchable = false;
        private boolean sortable = true;
        private boolean filterable = false;
        private java.util.Set<FilterOption> filterOptions = java.util.Set.of();
        private String relatedCollection;
        private String relatedProperty;

        public Builder filterable(boolean filterable) {
            this.filterable = filterable;
            return this;
        }

        public Builder filterOptions(java.util.Set<FilterOption> filterOptions) {
            this.filterOptions = filterOptions;
            return this;
        }

        /** Filter values of this attribute are ids in that collection. */
        public Builder relatedCollection(String relatedCollection) {
            this.relatedCollection = relatedCollection;
            return this;
        }

        /** The property of the related entity shown for an id. */
        public Builder relatedProperty(String relatedProperty) {
            this.relatedProperty = relatedProperty;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder type(SearchQueryField.Type type) {
            this.type = type;
            return this;
        }

        public Builder hidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder searchable(boolean searchable) {
            this.searchable = searchable;
            return this;
        }

        public Builder sortable(boolean sortable) {
            this.sortable = sortable;
            return this;
        }

        public EntityAttribute build() {
            return new EntityAttribute(Objects.requireNonNull(id, "id"), Objects.requireNonNull(title, "title"),
                    type, hidden, searchable, sortable, filterable, filterOptions, relatedCollection, relatedProperty);
        }
    }
}
