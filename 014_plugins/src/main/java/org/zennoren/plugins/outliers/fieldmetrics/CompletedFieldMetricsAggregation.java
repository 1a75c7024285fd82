/*
 * Declares the JSON shape of a finished field-metrics result and of its per-group Row, both as
 * abstract immutable values implemented by the AutoValue_ classes. Jackson reads them through the
 * two @JsonCreator factories and writes them through the annotated accessors.
 */
package org.zennoren.plugins.outliers.fieldmetrics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.outliers.aggregation.Results;

@JsonAutoDetect
@AutoValue
public abstract class CompletedFieldMetricsAggregation implements Results {

    @JsonAutoDetect
    @AutoValue
    public static abstract class Row {
        
        @JsonProperty
        public abstract List<Object> key();

        @JsonProperty
        public abstract Double stddev();

        @JsonProperty
        public abstract Double average();

        @JsonProperty
        public abstract long count();

        /**
         * The factory passes a null key, stddev or average straight through, so the
         * implementation's constructor throws NullPointerException for it.
         */
        @JsonCreator
        public static Row create(@JsonProperty("key") List<Object> key,
                                 @JsonProperty("stddev") Double stddev,
                                 @JsonProperty("average") Double average,
                                 @JsonProperty("count") long count) {
            return new AutoValue_CompletedFieldMetricsAggregation_Row(key, stddev, average, count);
        }

    }

    @Override
    @JsonProperty("strategy")
    public abstract String strategy();

    @JsonProperty
    public abstract List<Row> rows();

    @JsonProperty("env_avg")
    public abstract Double environmentAverage();

    @JsonProperty("env_count")
    public abstract long environmentCount();

    @JsonProperty("elapsed")
    public abstract long elapsed();

    /**
     * The creator takes no strategy parameter, so every result it builds carries
     * FieldMetricsStrategyModule.STRATEGY_NAME, whatever the input.
     */
    @JsonCreator
    public static CompletedFieldMetricsAggregation create(@JsonProperty("rows") List<Row> rows,
                                                          @JsonProperty("env_avg") Double environmentAverage,
                                                          @JsonProperty("env_count") long environmentCount,
                                                          @JsonProperty("elapsed") long elapsed) {
        return new AutoValue_CompletedFieldMetricsAggregation(FieldMetricsStrategyModule.STRATEGY_NAME, rows, environmentAverage, environmentCount, elapsed);
    }

}
