/*
 * Holds one finished field-metrics result as an immutable value: the strategy name, the per-group
 * rows, the mean of the row standard deviations, the number of rows and the elapsed time. The
 * constructor rejects null for the three reference fields, and the accessors carry the JSON names
 * under which Jackson writes each property, such as env_avg and env_count. Equality and hashing
 * cover all five fields and accept any CompletedFieldMetricsAggregation, so an instance compares
 * equal to another implementation holding the same values.
 */
package org.zennoren.plugins.outliers.fieldmetrics;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

final class AutoValue_CompletedFieldMetricsAggregation extends CompletedFieldMetricsAggregation {

    private final String strategy;
    private final List<CompletedFieldMetricsAggregation.Row> rows;
    private final Double environmentAverage;
    private final long environmentCount;
    private final long elapsed;

    /**
     * Null checks run before each assignment, so a failed check leaves no partly built object; the
     * two long values need no check. The rows list is stored as given, so equality and hashing
     * follow its later contents.
     */
    AutoValue_CompletedFieldMetricsAggregation(
            String strategy,
            List<CompletedFieldMetricsAggregation.Row> rows,
        Double environmentAverage,
            long environmentCount,
            long elapsed) {
        if (strategy == null) {
            throw new NullPointerException("Null strategy");
        }
        this.strategy = strategy;
        if (rows == null) {
            throw new NullPointerException("Null rows");
        }
        this.rows = rows;
        if (environmentAverage == null) {
            throw new NullPointerException("Null environmentAverage");
        }
        this.environmentAverage = environmentAverage;
        this.environmentCount = environmentCount;
        this.elapsed = elapsed;
    }

    @JsonProperty("strategy")
    @Override
    public String strategy() {
        return strategy;
    }

    @JsonProperty
    @Override
    public List<CompletedFieldMetricsAggregation.Row> rows() {
        return rows;
    }

    @JsonProperty("env_avg")
    @Override
    public Double environmentAverage() {
        return environmentAverage;
    }

    @JsonProperty("env_count")
    @Override
    public long environmentCount() {
        return environmentCount;
    }

    @JsonProperty("elapsed")
    @Override
    public long elapsed() {
        return elapsed;
    }

    @Override
    public String toString() {
        return "CompletedFieldMetricsAggregation{"
                + "strategy=" + strategy + ", "
                + "rows=" + rows + ", "
                + "environmentAverage=" + environmentAverage + ", "
                + "environmentCount=" + environmentCount + ", "
                + "elapsed=" + elapsed
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof CompletedFieldMetricsAggregation) {
            CompletedFieldMetricsAggregation that = (CompletedFieldMetricsAggregation) o;
            // Compares through the other object's accessors; Double.equals treats two NaN averages
            // as equal, which matters because the creator yields a NaN average when there are no
            // rows.
            return this.strategy.equals(that.strategy())
                    && this.rows.equals(that.rows())
                    && this.environmentAverage.equals(that.environmentAverage())
                    && this.environmentCount == that.environmentCount()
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
        h$ ^= environmentAverage.hashCode();
        h$ *= 1000003;
        // Folds the long into an int by XOR of its high and low 32 bits, as Long.hashCode does;
        // for an environmentCount of 3 the result is 3.
        h$ ^= (int) ((environmentCount >>> 32) ^ environmentCount);
        h$ *= 1000003;
        h$ ^= (int) ((elapsed >>> 32) ^ elapsed);
        return h$;
    }
}
