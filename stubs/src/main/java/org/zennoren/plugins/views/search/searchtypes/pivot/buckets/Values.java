// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot.buckets;

import org.zennoren.plugins.views.search.searchtypes.pivot.BucketSpec;

import java.util.List;

/** Groups by the values of fields, at most limit groups. */
public record Values(List<String> fields, int limit, boolean skipEmptyValues) implements BucketSpec {
    public Values(List<String> fields, int limit) {
        this(fields, limit, false);
    }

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
        private boolean skipEmptyValues;

        public Builder fields(List<String> fields) {
            this.fields = List.copyOf(fields);
            return this;
        }

        public Builder field(String field) {
            this.fields = List.of(field);
            return this;
        }

        /** The bucket spec's type name; a values bucket is always "values". */
        public Builder type(String type) {
            if (!NAME.equals(type)) {
                throw new IllegalArgumentException("A values bucket has type <" + NAME + ">, not <" + type + ">");
            }
            return this;
        }

        /** Leaves out the group of documents without the field. */
        public Builder skipEmptyValues() {
            this.skipEmptyValues = true;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Values build() {
            return new Values(fields, limit, skipEmptyValues);
        }
    }
}
