// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchtypes.MessageList;

import java.util.Optional;

/** One part of a query's work (a message list, a pivot...), and its result. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = MessageList.class, name = MessageList.NAME)})
public interface SearchType {
    @JsonProperty("id")
    String id();

    @JsonProperty("type")
    String type();

    @JsonProperty("query")
    Optional<BackendQuery> query();

    interface Result {
        @JsonProperty("id")
        String id();

        @JsonProperty("type")
        String type();
    }
}
