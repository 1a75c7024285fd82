// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

import java.util.Set;

/** A saved search: queries and the parameters they declare. */
public record Search(@Id @ObjectId @JsonProperty("id") String id,
                     @JsonProperty("queries") Set<Query> queries,
                     @JsonProperty("parameters") Set<Parameter> parameters,
                     @JsonProperty("owner") String owner) implements MongoEntity {
    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().id(id).queries(queries).parameters(parameters).owner(owner);
    }

    /** The search with the given streams set on each query that names none. */
    public Search addStreamsToQueriesWithoutStreams(java.util.function.Supplier<Set<String>> defaultStreams) {
        final Set<Query> withStreams = new java.util.LinkedHashSet<>();
        for (Query query : queries) {
            withStreams.add(query.streams().isEmpty() ? query.toBuilder().streams(defaultStreams.get()).build() : query);
        }
        return new Search(id, withStreams, parameters, owner);
    }

    public static class Builder {
        private String id;
        private Set<Query> queries;
        private Set<Parameter> parameters;
        private String owner;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder queries(Set<Query> queries) {
            this.queries = queries;
            return this;
        }

        public Builder parameters(Set<Parameter> parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Search build() {
            return new Search(id, queries, parameters, owner);
        }
    }

    public Search {
        queries = queries == null ? Set.of() : queries;
        parameters = parameters == null ? Set.of() : parameters;
    }
}
