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
                              @JsonProperty("sortable") boolean sortable) {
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
                    type, hidden, searchable, sortable);
        }
    }
}
