/*
 * Implements the field-metrics creation command as an immutable value and supplies the builder
 * that fills it. The builder's setters reject null for every property except metricField. Two
 * builder getters let the abstract build step inspect aggregationType and metricField before
 * construction. autoBuild then lists every required property still unset before it calls the
 * private constructor. Accessors carry the JSON names agg_type, group_fields and metric_field, and
 * equality and hashing cover all eight properties, treating a null metricField as a value of its
 * own.
 */
package org.zennoren.plugins.outliers.fieldmetrics;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

final class AutoValue_CreateFieldMetricsAggregationCommand extends CreateFieldMetricsAggregationCommand {

    private final String strategy;
    private final TimeRange timerange;
    private final Set<String> streams;
    private final String query;
    private final AggregationType aggregationType;
    private final LinkedHashSet<String> groupFields;
    private final String metricField;
    private final Set<Flags> flags;

    /**
     * Private and unchecked: values arrive only through Builder.autoBuild, which has already
     * refused nulls for every property but metricField.
     */
    private AutoValue_CreateFieldMetricsAggregationCommand(
            String strategy,
            TimeRange timerange,
            Set<String> streams,
            String query,
            AggregationType aggregationType,
            LinkedHashSet<String> groupFields,
            @Nullable String metricField,
            Set<Flags> flags) {
        this.strategy = strategy;
        this.timerange = timerange;
        this.streams = streams;
        this.query = query;
        this.aggregationType = aggregationType;
        this.groupFields = groupFields;
        this.metricField = metricField;
        this.flags = flags;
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

    @JsonProperty("agg_type")
    @Override
    public AggregationType aggregationType() {
        return aggregationType;
    }

    /**
     * LinkedHashSet keeps the group fields in the order they were given, but its equals still
     * compares as a set, so two commands naming the same fields in another order are equal.
     */
    @JsonProperty("group_fields")
    @Override
    public LinkedHashSet<String> groupFields() {
        return groupFields;
    }

    @JsonProperty("metric_field")
    @Nullable
    @Override
    public String metricField() {
        return metricField;
    }

    @JsonProperty("flags")
    @Override
    public Set<Flags> flags() {
        return flags;
    }

    @Override
    public String toString() {
        return "CreateFieldMetricsAggregationCommand{"
                + "strategy=" + strategy + ", "
                + "timerange=" + timerange + ", "
                + "streams=" + streams + ", "
                + "query=" + query + ", "
                + "aggregationType=" + aggregationType + ", "
                + "groupFields=" + groupFields + ", "
                + "metricField=" + metricField + ", "
                + "flags=" + flags
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof CreateFieldMetricsAggregationCommand) {
            CreateFieldMetricsAggregationCommand that = (CreateFieldMetricsAggregationCommand) o;
            // Every property except metricField is non-null by construction, so only metricField
            // needs the null-aware comparison; two commands that both lack a metric field are
            // equal.
            return this.strategy.equals(that.strategy())
                    && this.timerange.equals(that.timerange())
                    && this.streams.equals(that.streams())
                    && this.query.equals(that.query())
                    && this.aggregationType.equals(that.aggregationType())
                    && this.groupFields.equals(that.groupFields())
                    && (this.metricField == null ? that.metricField() == null : this.metricField.equals(that.metricField()))
                    && this.flags.equals(that.flags());
        }
        return false;
    }

    @Override
    public int hashCode() {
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
        h$ ^= aggregationType.hashCode();
        h$ *= 1000003;
        h$ ^= groupFields.hashCode();
        h$ *= 1000003;
        // A missing metric field contributes 0, matching the null-equals-null rule in equals.
        h$ ^= (metricField == null) ? 0 : metricField.hashCode();
        h$ *= 1000003;
        h$ ^= flags.hashCode();
        return h$;
    }

    /**
     * Mutable holder for one command under construction; each setter overwrites any previous value
     * and returns this builder for chaining.
     */
    static final class Builder extends CreateFieldMetricsAggregationCommand.Builder {
        private String strategy;
        private TimeRange timerange;
        private Set<String> streams;
        private String query;
        private AggregationType aggregationType;
        private LinkedHashSet<String> groupFields;
        private String metricField;
        private Set<Flags> flags;
        Builder() {
        }
        @Override
        public CreateFieldMetricsAggregationCommand.Builder strategy(String strategy) {
            // Null is refused at once, so a null from JSON or from a caller fails at the setter
            // rather than at build time; the other required setters follow the same pattern.
            if (strategy == null) {
                throw new NullPointerException("Null strategy");
            }
            this.strategy = strategy;
            return this;
        }
        @Override
        public CreateFieldMetricsAggregationCommand.Builder timerange(TimeRange timerange) {
            if (timerange == null) {
                throw new NullPointerException("Null timerange");
            }
            this.timerange = timerange;
            return this;
        }
        @Override
        public CreateFieldMetricsAggregationCommand.Builder streams(Set<String> streams) {
            if (streams == null) {
                throw new NullPointerException("Null streams");
            }
            this.streams = streams;
            return this;
        }
        @Override
        public CreateFieldMetricsAggregationCommand.Builder query(String query) {
            if (query == null) {
                throw new NullPointerException("Null query");
            }
            this.query = query;
            return this;
        }
        @Override
        public CreateFieldMetricsAggregationCommand.Builder aggregationType(AggregationType aggregationType) {
            if (aggregationType == null) {
                throw new NullPointerException("Null aggregationType");
            }
            this.aggregationType = aggregationType;
            return this;
        }
        /**
         * Read by the abstract build() to check the pairing with metricField. Calling it before
         * aggregationType is set throws IllegalStateException, so build() on a builder without a
         * type fails here and never reaches autoBuild's missing-property message.
         */
        @Override
        AggregationType aggregationType() {
            if (aggregationType == null) {
                throw new IllegalStateException("Property \"aggregationType\" has not been set");
            }
            return aggregationType;
        }
        @Override
        public CreateFieldMetricsAggregationCommand.Builder groupFields(LinkedHashSet<String> groupFields) {
            if (groupFields == null) {
                throw new NullPointerException("Null groupFields");
            }
            this.groupFields = groupFields;
            return this;
        }
        @Override
        public CreateFieldMetricsAggregationCommand.Builder metricField(@Nullable String metricField) {
            // Accepts null because metricField is optional; whether it must be present depends on
            // the aggregation type and is checked in build().
            this.metricField = metricField;
            return this;
        }
        /**
         * Returns null when unset, which build() treats the same as an empty string.
         */
        @Nullable
        @Override
        String metricField() {
            return metricField;
        }
        @Override
        public CreateFieldMetricsAggregationCommand.Builder flags(Set<Flags> flags) {
            if (flags == null) {
                throw new NullPointerException("Null flags");
            }
            this.flags = flags;
            return this;
        }
        /**
         * Does not recheck the aggregationType and metricField pairing; that rule is enforced only
         * in build().
         */
        @Override
        CreateFieldMetricsAggregationCommand autoBuild() {
            // Collects every unset required property instead of failing on the first, so with
            // strategy and flags both missing the message reads "Missing required properties:
            // strategy flags".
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
            if (aggregationType == null) {
                missing += " aggregationType";
            }
            if (groupFields == null) {
                missing += " groupFields";
            }
            if (flags == null) {
                missing += " flags";
            }
            // metricField is not among the checks because it may be null; any non-empty list
            // aborts before construction.
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Passes the builder's own collections, so the built command shares them with this
            // builder and with whoever supplied them.
            return new AutoValue_CreateFieldMetricsAggregationCommand(
                this.strategy,
                this.timerange,
                this.streams,
                this.query,
                this.aggregationType,
                this.groupFields,
                this.metricField,
                this.flags);
        }
    }

}
