// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;

import java.util.List;
import java.util.Optional;

/** A page of messages. */
public record MessageList(@JsonProperty("id") String id,
                          @JsonProperty("query") Optional<BackendQuery> query,
                          @JsonProperty("limit") int limit,
                          @JsonProperty("offset") int offset) implements SearchType {
    public static final String NAME = "messages";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private Optional<BackendQuery> query = Optional.empty();
        private int limit = 150;
        private int offset;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder query(BackendQuery query) {
            this.query = Optional.ofNullable(query);
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public MessageList build() {
            return new MessageList(id, query, limit, offset);
        }
    }

    public MessageList {
        query = query == null ? Optional.empty() : query;
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return NAME;
    }

    /** The messages found, each a field-to-value map. */
    public record Result(@JsonProperty("id") String id,
                         @JsonProperty("messages") List<org.graylog2.rest.models.messages.responses.ResultMessageSummary> messages,
                         @JsonProperty("total_results") long totalResults) implements SearchType.Result {
        @Override
        @JsonProperty("type")
        public String type() {
            return NAME;
        }
    }
}
