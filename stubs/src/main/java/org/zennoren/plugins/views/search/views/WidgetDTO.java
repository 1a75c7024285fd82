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

    /**
     * The builder in this stub can replace only the filters and copies every other field as it is,
     * whereas the host server's widget builder can set each field.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /** A copy with other filters. */
    public static final class Builder {
        private final WidgetDTO from;
        private List<UsedSearchFilter> filters;

        private Builder(WidgetDTO from) {
            this.from = from;
            this.filters = from.filters();
        }

        public Builder filters(List<UsedSearchFilter> filters) {
            this.filters = filters;
            return this;
        }

        public WidgetDTO build() {
            return new WidgetDTO(from.id(), from.type(), from.query(), filters, from.timerange(), from.streams(), from.config());
        }
    }
}
