// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot;

import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;

import java.util.List;
import java.util.Optional;

/** An aggregation search type: rows grouped by the row groups, with the series computed for each. */
public record Pivot(String id, boolean rollup, List<BucketSpec> rowGroups, List<SeriesSpec> series) implements SearchType {
    public static final String NAME = "pivot";

    @Override
    public String type() {
        return NAME;
    }

    @Override
    public Optional<BackendQuery> query() {
        return Optional.empty();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String id;
        private boolean rollup;
        private List<BucketSpec> rowGroups = List.of();
        private List<SeriesSpec> series = List.of();

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder rollup(boolean rollup) {
            this.rollup = rollup;
            return this;
        }

        public Builder rowGroups(BucketSpec... rowGroups) {
            return rowGroups(List.of(rowGroups));
        }

        public Builder rowGroups(List<? extends BucketSpec> rowGroups) {
            this.rowGroups = List.copyOf(rowGroups);
            return this;
        }

        public Builder series(List<? extends SeriesSpec> series) {
            this.series = List.copyOf(series);
            return this;
        }

        public Pivot build() {
            if (id == null) {
                throw new IllegalStateException("Missing required properties: id");
            }
            return new Pivot(id, rollup, rowGroups, series);
        }
    }
}
