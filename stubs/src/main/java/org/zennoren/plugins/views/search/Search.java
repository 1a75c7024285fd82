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
    public Search {
        queries = queries == null ? Set.of() : queries;
        parameters = parameters == null ? Set.of() : parameters;
    }
}
