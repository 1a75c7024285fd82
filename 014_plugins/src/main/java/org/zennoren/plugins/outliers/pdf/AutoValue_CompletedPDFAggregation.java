/*
 * Immutable pdf result holding its strategy name, its per-term rows and the elapsed time. Strategy
 * and rows must be non-null or the constructor throws NullPointerException; elapsed is a plain
 * long and may take any value. equals accepts any CompletedPDFAggregation and compares all three
 * fields, and rows match only with equal elements in the same order.
 */
package org.zennoren.plugins.outliers.pdf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

final class AutoValue_CompletedPDFAggregation extends CompletedPDFAggregation {

    private final String strategy;
    private final List<CompletedPDFAggregation.Row> rows;
    private final long elapsed;

    AutoValue_CompletedPDFAggregation(
            String strategy,
            List<CompletedPDFAggregation.Row> rows,
            long elapsed) {
        if (strategy == null) {
            throw new NullPointerException("Null strategy");
        }
        this.strategy = strategy;
        if (rows == null) {
            throw new NullPointerException("Null rows");
        }
        this.rows = rows;
        this.elapsed = elapsed;
    }

    @JsonProperty("strategy")
    @Override
    public String strategy() {
        return strategy;
    }

    @JsonProperty
    @Override
    public List<CompletedPDFAggregation.Row> rows() {
        return rows;
    }

    @JsonProperty("elapsed")
    @Override
    public long elapsed() {
        return elapsed;
    }

    @Override
    public String toString() {
        return "CompletedPDFAggregation{"
                + "strategy=" + strategy + ", "
                + "rows=" + rows + ", "
                + "elapsed=" + elapsed
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof CompletedPDFAggregation) {
            CompletedPDFAggregation that = (CompletedPDFAggregation) o;
            return this.strategy.equals(that.strategy())
                    && this.rows.equals(that.rows())
                    && this.elapsed == that.elapsed();
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= strategy.hashCode();
        h$ *= 1000003;
        h$ ^= rows.hashCode();
        h$ *= 1000003;
        // Folds the long into an int by XORing its high 32 bits with its low 32 bits, as
        // Long.hashCode does; for elapsed = 5 the high half is 0 and the term is 5, which is mixed
        // in after the running hash is multiplied by 1000003.
        h$ ^= (int) ((elapsed >>> 32) ^ elapsed);
        return h$;
    }
}
