package org.zennoren.plugins.outliers.pdf;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.outliers.aggregation.Results;

/**
 * Result of a pdf aggregation: per group term, the share of its documents in each slot of the day.
 */
@AutoValue
@JsonAutoDetect
public abstract class CompletedPDFAggregation implements Results {
    @AutoValue
    @JsonAutoDetect
    public abstract static class Row {
        @JsonProperty
        public abstract Object key();

        /**
         * One probability per slot of the day, starting at midnight UTC; they sum to 1.
         */
        @JsonProperty
        public abstract List<Double> pdf();

        @JsonProperty
        public abstract long count();

        @JsonCreator
        public static Row create(@JsonProperty("key") Object key,
                                 @JsonProperty("pdf") List<Double> pdf,
                                 @JsonProperty("count") long count) {
            return new AutoValue_CompletedPDFAggregation_Row(key, pdf, count);
        }
    }

    @Override
    @JsonProperty("strategy")
    public abstract String strategy();

    @JsonProperty
    public abstract List<Row> rows();

    @JsonProperty("elapsed")
    public abstract long elapsed();

    /**
     * strategy is not read from JSON; it is always "pdf".
     */
    @JsonCreator
    public static CompletedPDFAggregation create(@JsonProperty("rows") List<Row> rows,
                                                 @JsonProperty("elapsed") long elapsed) {
        return new AutoValue_CompletedPDFAggregation(PDFStrategyModule.STRATEGY_NAME, rows, elapsed);
    }
}
