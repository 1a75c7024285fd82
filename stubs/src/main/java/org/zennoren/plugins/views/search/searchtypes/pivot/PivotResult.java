// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.SearchType;

import java.util.List;

/** Rows of an aggregation: each row's key (the row pivot values) and its values (by column key and series). */
public record PivotResult(@JsonProperty("id") String id,
                          @JsonProperty("rows") List<Row> rows,
                          @JsonProperty("total") long total) implements SearchType.Result {
    public static final String NAME = "pivot";

    @Override
    @JsonProperty("type")
    public String type() {
        return NAME;
    }

    public record Row(@JsonProperty("key") List<String> key,
                      @JsonProperty("values") List<Value> values,
                      @JsonProperty("source") String source) {
    }

    public record Value(@JsonProperty("key") List<String> key,
                        @JsonProperty("value") Object value,
                        @JsonProperty("source") String source) {
        /** A value of a leaf row. */
        public Value(List<String> key, Object value) {
            this(key, value, "row-leaf");
        }
    }
}
