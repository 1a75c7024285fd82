// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views.widgets.aggregation;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;

import java.util.List;

/** An aggregation widget: the series it computes and the fields it groups rows by. */
public record AggregationConfigDTO(@JsonProperty("series") List<Series> series,
                                   @JsonProperty("row_pivots") List<Pivot> rowPivots,
                                   @JsonProperty("visualization") String visualization) implements WidgetConfigDTO {
    public AggregationConfigDTO {
        series = series == null ? List.of() : series;
    }

    /** A computed value, e.g. function "count()", with an optional display name. */
    public record Series(@JsonProperty("function") String function, @JsonProperty("config") SeriesConfig config) {
        public Series {
            config = config == null ? new SeriesConfig(null) : config;
        }
    }

    public record SeriesConfig(@JsonProperty("name") String name) {
    }

    public record Pivot(@JsonProperty("fields") List<String> fields, @JsonProperty("type") String type) {
        public Pivot {
            fields = fields == null ? List.of() : fields;
        }
    }
}
