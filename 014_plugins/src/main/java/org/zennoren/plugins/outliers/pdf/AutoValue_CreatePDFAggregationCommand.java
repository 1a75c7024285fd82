/*
 * Immutable create-command for a pdf baseline, with a Builder that checks every property. Each
 * builder setter rejects null at once with NullPointerException. build() then reports every
 * property still unset in one IllegalStateException before calling the private constructor, so a
 * built instance always has all five fields non-null. equals, hashCode and toString cover all five
 * fields, strategy included.
 */
package org.zennoren.plugins.outliers.pdf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

final class AutoValue_CreatePDFAggregationCommand extends CreatePDFAggregationCommand {

    private final String strategy;
    private final TimeRange timerange;
    private final Set<String> streams;
    private final String query;
    private final String groupField;

    /**
     * Private: only Builder.build() calls it, after its checks, which is why no null checks are
     * repeated here.
     */
    private AutoValue_CreatePDFAggregationCommand(
            String strategy,
            TimeRange timerange,
            Set<String> streams,
            String query,
            String groupField) {
        this.strategy = strategy;
        this.timerange = timerange;
        this.streams = streams;
        this.query = query;
        this.groupField = groupField;
    }

    @JsonProperty("strategy")
    @Override
    public String strategy() {
        return strategy;
    }

    @JsonProperty("timerange")
    @Override
    public TimeRange timerange() {
        return timerange;
    }

    @JsonProperty("streams")
    @Override
    public Set<String> streams() {
        return streams;
    }

    @JsonProperty("query")
    @Override
    public String query() {
        return query;
    }

    @JsonProperty("group_field")
    @Override
    public String groupField() {
        return groupField;
    }

    @Override
    public String toString() {
        return "CreatePDFAggregationCommand{"
                + "strategy=" + strategy + ", "
                + "timerange=" + timerange + ", "
                + "streams=" + streams + ", "
                + "query=" + query + ", "
                + "groupField=" + groupField
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any CreatePDFAggregationCommand and compares each field through its accessor;
        // streams compare with Set.equals, so two commands listing the same stream ids in any
        // order are equal when the other fields also match.
        if (o instanceof CreatePDFAggregationCommand) {
            CreatePDFAggregationCommand that = (CreatePDFAggregationCommand) o;
            return this.strategy.equals(that.strategy())
                    && this.timerange.equals(that.timerange())
                    && this.streams.equals(that.streams())
                    && this.query.equals(that.query())
                    && this.groupField.equals(that.groupField());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then
        // XORs in the field's hash; the multiplication may overflow and wrap as Java int
        // arithmetic does, which only scrambles the bits further.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= strategy.hashCode();
        h$ *= 1000003;
        h$ ^= timerange.hashCode();
        h$ *= 1000003;
        h$ ^= streams.hashCode();
        h$ *= 1000003;
        h$ ^= query.hashCode();
        h$ *= 1000003;
        h$ ^= groupField.hashCode();
        return h$;
    }

    /**
     * Holds each property in a plain field until build(). A setter may be called more than once
     * and the last non-null value wins, so a strategy preset by createDefault is replaced if the
     * JSON also gives one.
     */
    static final class Builder extends CreatePDFAggregationCommand.Builder {
        private String strategy;
        private TimeRange timerange;
        private Set<String> streams;
        private String query;
        private String groupField;

        Builder() {
        }

        @Override
        public CreatePDFAggregationCommand.Builder strategy(String strategy) {
            if (strategy == null) {
                throw new NullPointerException("Null strategy");
            }
            this.strategy = strategy;
            return this;
        }

        @Override
        public CreatePDFAggregationCommand.Builder timerange(TimeRange timerange) {
            if (timerange == null) {
                throw new NullPointerException("Null timerange");
            }
            this.timerange = timerange;
            return this;
        }

        @Override
        public CreatePDFAggregationCommand.Builder streams(Set<String> streams) {
            if (streams == null) {
                throw new NullPointerException("Null streams");
            }
            this.streams = streams;
            return this;
        }

        @Override
        public CreatePDFAggregationCommand.Builder query(String query) {
            if (query == null) {
                throw new NullPointerException("Null query");
            }
            this.query = query;
            return this;
        }

        @Override
        public CreatePDFAggregationCommand.Builder groupField(String groupField) {
            if (groupField == null) {
                throw new NullPointerException("Null groupField");
            }
            this.groupField = groupField;
            return this;
        }

        @Override
        public CreatePDFAggregationCommand build() {
            // Checks the properties in a fixed order and appends each unset name with a leading
            // space, so with only strategy and query set the message is "Missing required
            // properties: timerange streams groupField".
            String missing = "";
            if (strategy == null) {
                missing += " strategy";
            }
            if (timerange == null) {
                missing += " timerange";
            }
            if (streams == null) {
                missing += " streams";
            }
            if (query == null) {
                missing += " query";
            }
            if (groupField == null) {
                missing += " groupField";
            }
            // An empty string here means every property was set.
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_CreatePDFAggregationCommand(
                    strategy,
                    timerange,
                    streams,
                    query,
                    groupField);
        }
    }
}
