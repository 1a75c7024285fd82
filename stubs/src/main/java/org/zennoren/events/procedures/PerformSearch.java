// Stand-in for the host server's event procedures: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Set;

/** Step action that runs a search (a saved one or the query given) over some streams. */
public class PerformSearch implements Action {
    public static final String TYPE = "perform_search";

    private final ActionConfig config;

    @Inject
    public PerformSearch(@Assisted ActionConfig config) {
        this.config = config;
    }

    public ActionConfig config() {
        return config;
    }

    public interface Factory extends Action.Factory {
    }

    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("saved_search") String savedSearch,
                         @JsonProperty("query") String query,
                         @JsonProperty("streams") Set<String> streams,
                         @JsonProperty("parameters") Map<String, String> parameters) implements ActionConfig {
        public Config {
            type = TYPE;
            streams = streams == null ? Set.of() : streams;
            parameters = parameters == null ? Map.of() : parameters;
        }

        public Builder toBuilder() {
            return new Builder().savedSearch(savedSearch).query(query).streams(streams).parameters(parameters);
        }

        public static final class Builder {
            private String savedSearch;
            private String query;
            private Set<String> streams;
            private Map<String, String> parameters;

            public Builder savedSearch(String savedSearch) {
                this.savedSearch = savedSearch;
                return this;
            }

            public Builder query(String query) {
                this.query = query;
                return this;
            }

            public Builder streams(Set<String> streams) {
                this.streams = streams;
                return this;
            }

            public Builder parameters(Map<String, String> parameters) {
                this.parameters = parameters;
                return this;
            }

            public Config build() {
                return new Config(TYPE, savedSearch, query, streams, parameters);
            }
        }
    }
}
