/*
 * Describes a request to build a metric-group aggregation and how it is read from JSON. Jackson
 * creates a Builder through createDefault(), which presets the strategy name and an empty flag
 * set. Jackson then applies each JSON property through the annotated setters and calls build().
 * build() checks that the aggregation type and metric field fit together before autoBuild() checks
 * for missing required properties.
 */
package org.zennoren.plugins.outliers.metricgroup;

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

@AutoValue
@JsonAutoDetect
@JsonTypeName(MetricGroupStrategyModule.STRATEGY_NAME)
@JsonDeserialize(builder = CreateMetricGroupAggregationCommand.Builder.class)
public abstract class CreateMetricGroupAggregationCommand implements CreateAggregationCommand {

    /**
     * Used when the JSON has no flags property, so flags() is an empty set rather than missing.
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
    public abstract static class Builder extends CreateAggregationCommand.Builder<Builder, CreateMetricGroupAggregationCommand> {

        @JsonProperty(FIELD_AGGREGATION_TYPE)
        public Builder aggregationTypeFromString(String aggregationType) {
            return aggregationType(AggregationType.valueOf(aggregationType.toLowerCase(Locale.ROOT)));
        }

        public abstract Builder aggregationType(AggregationType aggregationType);

        abstract AggregationType aggregationType();

        @JsonProperty("strategy")
        public abstract Builder strategy(String strategy);

        @JsonProperty(FIELD_GROUP_FIELD)
        public abstract Builder groupFields(LinkedHashSet<String> groupFields);

        @JsonProperty(FIELD_METRIC_FIELD)
        public abstract Builder metricField(@Nullable String metricField);

        @Nullable abstract String metricField();

        @JsonProperty("flags")
        public abstract Builder flags(Set<Flags> flags);

        @JsonProperty("timerange")
        public abstract Builder timerange(TimeRange timerange);

        @JsonProperty("streams")
        public abstract Builder streams(Set<String> streams);

        @JsonProperty("query")
        public abstract Builder query(String query);

        @JsonCreator
        public static Builder createDefault() {
            return builder()
                    .strategy(MetricGroupStrategyModule.STRATEGY_NAME)
                    .flags(DEFAULT_FLAGS);
        }

        abstract CreateMetricGroupAggregationCommand autoBuild();

        @Override
        public CreateMetricGroupAggregationCommand build() {
            // Empty and null metric fields are treated alike: any type other than count needs a
            // non-empty field, so a non-count type with metric_field "" is rejected.
            if (Strings.isNullOrEmpty(metricField()) && !aggregationType().equals(AggregationType.count)) {
                throw new IllegalStateException("Aggregation type " + aggregationType() + " needs metric field to be specified.");
            }

            // count must come without a metric field; an empty string passes this check and is
            // stored unchanged as "".
            if (!Strings.isNullOrEmpty(metricField()) && aggregationType().equals(AggregationType.count)) {
                throw new IllegalStateException("Aggregation type " + aggregationType() + " must not have a metric field.");
            }

            return autoBuild();
        }

        private static Builder builder() {
            return new AutoValue_CreateMetricGroupAggregationCommand.Builder();
        }
    }
}
