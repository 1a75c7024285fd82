// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/** A widget of a view page. */
public record WidgetDTO(@JsonProperty("id") String id,
                        @JsonProperty("type") String type,
                        @JsonProperty("query") Optional<BackendQuery> query,
                        @JsonProperty("filters") List<UsedSearchFilter> filters,
                        @JsonProperty("timerange") Optional<TimeRange> timerange,
                        @JsonProperty("streams") Set<String> streams,
                        @JsonProperty("config")
                        @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "type",
                                visible = true, defaultImpl = UnknownWidgetConfigDTO.class)
                        WidgetConfigDTO config) {
    public WidgetDTO {
        query = query == null ? Optional.empty() : query;
        filters = filters == null ? List.of() : filters;
        timerange = timerange == null ? Optional.empty() : timerange;
        streams = streams == null ? Set.of() : streams;
    }
}
