// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot;

import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;

import java.util.List;
import java.util.Optional;

/** An aggregation search type: rows grouped by the row groups, with the series computed for each. */
public record Pivot(String id, boolean rollup, List<BucketSpec> rowGroups, List<SeriesSpec> series,
                    java.util.Set<String> streams, java.util.Set<String> streamCategories) implements SearchType {
    public static final String NAME = "pivot";

    public Pivot {
        streams = streams == null ? java.util.Set.of() : java.util.Set.copyOf(streams);
        streamCategories = streamCategories == null ? java.util.Set.of() : java.util.Set.copyOf(streamCategories);
    }

    public Pivot(String id, boolean rollup, List<BucketSpec> rowGroups, List<SeriesSpec> series) {
        this(id, rollup, rowGroups, series, java.util.Set.of(), java.util.Set.of());
    }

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
        private java.util.Set<String> streams = java.util.Set.of();
        private java.util.Set<String> streamCategories = java.util.Set.of();

        /** The streams to search instead of the query's; none means the query's. */
        public Builder streams(java.util.Set<String> streams) {
            this.streams = streams;
            return this;
        }

        /** The stream categories whose streams are searched as well. */
        public Builder streamCategories(java.util.Set<String> streamCategories) {
            this.streamCategories = streamCategories;
            return this;
        }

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

        public Builder series(SeriesSpec... series) {
            return series(List.of(series));
        }

        public Builder series(List<? extends SeriesSpec> series) {
            this.series = List.copyOf(series);
            return this;
        }

        public Pivot build() {
            if (id == null) {
                throw new IllegalStateException("Missing required properties: id");
            }
            return new Pivot(id, rollup, rowGroups, series, streams, streamCategories);
        }
    }
}
