// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** A page of messages. */
public record MessageList(@JsonProperty("id") String id,
                          @JsonProperty("query") Optional<BackendQuery> query,
                          @JsonProperty("limit") int limit,
                          @JsonProperty("offset") int offset) implements SearchType {
    public static final String NAME = "messages";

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
                         @JsonProperty("messages") List<Map<String, Object>> messages,
                         @JsonProperty("total_results") long totalResults) implements SearchType.Result {
        @Override
        @JsonProperty("type")
        public String type() {
            return NAME;
        }
    }
}
