/*
 * Defines the request that starts a field-metrics aggregation and the builder Jackson uses to read
 * it. JSON goes first through createDefault, which presets strategy and empty flags, then through
 * the annotated setters, and last through build. build checks that a metric field is present
 * exactly when the aggregation type is not count, and autoBuild then checks the required
 * properties.
 */
package org.zennoren.plugins.outliers.fieldmetrics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

@JsonAutoDetect
@JsonTypeName(FieldMetricsStrategyModule.STRATEGY_NAME)
@JsonDeserialize(builder = CreateFieldMetricsAggregationCommand.Builder.class)
@AutoValue
public abstract class CreateFieldMetricsAggregationCommand implements CreateAggregationCommand {

    /**
     * Used when a request names no flags, so flags is never null and a call such as
     * flags().contains(...) needs no null guard.
     */
    private static final Set<Flags> DEFAULT_FLAGS = Collections.emptySet();

    private static final String FIELD_AGGREGATION_TYPE = "agg_type";
    private static final String FIELD_GROUP_FIELD = "group_fields";
    private static final String FIELD_METRIC_FIELD = "metric_field";

    @JsonProperty(FIELD_AGGREGATION_TYPE)
    public abstract AggregationType aggregationType();

    @JsonProperty(FIELD_GROUP_FIELD)
    public abstract LinkedHashSet<String> groupFields();

    @JsonProperty(FIELD_METRIC_FIELD)
    @Nullable
    public abstract String metricField();

    @JsonProperty("flags")
    public abstract Set<Flags> flags();

    @AutoValue.Builder
    public static abstract class Builder extends CreateAggregationCommand.Builder<Builder, CreateFieldMetricsAggregationCommand> {

        /**
         * Jackson passes agg_type here as text, and it is lowercased before valueOf, so "COUNT"
         * and "count" both give AggregationType.count, while an unknown name throws
         * IllegalArgumentException.
         */
        @JsonProperty(FIELD_AGGREGATION_TYPE)
        public Builder aggregationTypeFromString(String aggregationType) {
            return aggregationType(AggregationType.valueOf(aggregationType.toLowerCase(Locale.ROOT)));
        }

        abstract public Builder aggregationType(AggregationType aggregationType);
        abstract AggregationType aggregationType();

        @JsonProperty("strategy")
        abstract public Builder strategy(String strategy);

        @JsonProperty(FIELD_GROUP_FIELD)
        abstract public Builder groupFields(LinkedHashSet<String> fields);

        @JsonProperty(FIELD_METRIC_FIELD)
        abstract public Builder metricField(@Nullable String field);
        @Nullable
        abstract String metricField();

        @JsonProperty("flags")
        abstract public Builder flags(Set<Flags> flags);

        @JsonProperty("timerange")
        public abstract Builder timerange(TimeRange timerange);

        @JsonProperty("streams")
        public abstract Builder streams(Set<String> streams);

        @JsonProperty("query")
        public abstract Builder query(String query);

        /**
         * Jackson's entry point: each incoming request starts from a builder whose strategy and
         * flags already hold defaults, which later JSON properties may overwrite.
         */
        @JsonCreator
        public static Builder createDefault() {
            return builder().strategy(FieldMetricsStrategyModule.STRATEGY_NAME).flags(DEFAULT_FLAGS);
        }

        abstract CreateFieldMetricsAggregationCommand autoBuild();

        /**
         * Use this rather than autoBuild, since only here is the type and field pairing enforced;
         * aggregationType() throws if no type was set.
         */
        public CreateFieldMetricsAggregationCommand build() {
            // Null and "" both count as no metric field. Type count with no field passes, and so
            // does any other type with a field. A non-count type with no field fails here, and
            // count with a field fails in the next branch.
            if (Strings.isNullOrEmpty(metricField()) && !aggregationType().equals(AggregationType.count)) {
                throw new IllegalStateException("Aggregation type " + aggregationType() + " needs metric field to be specified.");
            } else if (!Strings.isNullOrEmpty(metricField()) && aggregationType().equals(AggregationType.count)) {
                throw new IllegalStateException("Aggregation type " + aggregationType() + " must not have a metric field.");
            } else {
                return autoBuild();
            }
        }

        private static Builder builder() {
            return new AutoValue_CreateFieldMetricsAggregationCommand.Builder();
        }

    }

}
