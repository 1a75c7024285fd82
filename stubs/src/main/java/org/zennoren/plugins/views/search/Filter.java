// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.zennoren.plugins.views.search.filter.OrFilter;
import org.zennoren.plugins.views.search.filter.StreamFilter;

import java.util.Set;

/** A filter of a query or search type: a tree of stream filters joined by "or". */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = OrFilter.class, name = OrFilter.NAME),
        @JsonSubTypes.Type(value = StreamFilter.class, name = StreamFilter.NAME)
})
public interface Filter {
    @JsonProperty("filters")
    Set<Filter> filters();
}
