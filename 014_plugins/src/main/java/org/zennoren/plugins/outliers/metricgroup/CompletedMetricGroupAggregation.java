/*
 * Defines the result of a metric-group aggregation as an immutable value: a list of rows, each a
 * group key with its numeric value, plus the elapsed time. create() is the JSON entry point and
 * always stamps the strategy name from MetricGroupStrategyModule, so a result never carries
 * another strategy.
 */
package org.zennoren.plugins.outliers.metricgroup;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.outliers.aggregation.Results;

@AutoValue
@JsonAutoDetect
public abstract class CompletedMetricGroupAggregation implements Results {

    /**
     * One result row: key holds the values identifying the group, and value holds the number
     * computed for it.
     */
    @AutoValue
    @JsonAutoDetect
    public abstract static class Row {
        @JsonProperty
        public abstract List<Object> key();

        @JsonProperty
        public abstract Double value();

        @JsonCreator
        public static Row create(@JsonProperty("key") List<Object> key,
                                 @JsonProperty("value") Double value) {
            return new AutoValue_CompletedMetricGroupAggregation_Row(key, value);
        }
    }

    @JsonProperty("strategy")
    public abstract String strategy();

    @JsonProperty
    public abstract List<Row> rows();

    @JsonProperty("elapsed")
    public abstract long elapsed();

    @JsonCreator
    public static CompletedMetricGroupAggregation create(@JsonProperty("rows") List<Row> rows,
                                                         @JsonProperty("elapsed") long elapsed) {
        return new AutoValue_CompletedMetricGroupAggregation(
                MetricGroupStrategyModule.STRATEGY_NAME,
                rows,
                elapsed
        );
    }
}
