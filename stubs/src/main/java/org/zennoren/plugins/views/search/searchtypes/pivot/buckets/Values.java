// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot.buckets;

import org.zennoren.plugins.views.search.searchtypes.pivot.BucketSpec;

import java.util.List;

/** Groups by the values of fields, at most limit groups. */
public record Values(List<String> fields, int limit) implements BucketSpec {
    public static final String NAME = "values";
    public static final int DEFAULT_LIMIT = 15;

    @Override
    public String type() {
        return NAME;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> fields = List.of();
        private int limit = DEFAULT_LIMIT;

        public Builder field(String field) {
            this.fields = List.of(field);
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Values build() {
            return new Values(fields, limit);
        }
    }
}
