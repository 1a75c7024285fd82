/*
 * Immutable value for one group in a field-metrics result: the group key values, the standard
 * deviation and mean of that group's metric, and the summed document count. A null key, stddev or
 * average is rejected at construction, and equality and hashing cover all four fields against any
 * Row implementation.
 */
package org.zennoren.plugins.outliers.fieldmetrics;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

final class AutoValue_CompletedFieldMetricsAggregation_Row extends CompletedFieldMetricsAggregation.Row {

    private final List<Object> key;
    private final Double stddev;
    private final Double average;
    private final long count;

    /**
     * The key list is kept as passed, and its element order is part of equality, so ["a","b"] and
     * ["b","a"] are different rows.
     */
    AutoValue_CompletedFieldMetricsAggregation_Row(
            List<Object> key,
        Double stddev,
        Double average,
            long count) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }
        this.key = key;
        if (stddev == null) {
            throw new NullPointerException("Null stddev");
        }
        this.stddev = stddev;
        if (average == null) {
            throw new NullPointerException("Null average");
        }
        this.average = average;
        this.count = count;
    }

    @JsonProperty
    @Override
    public List<Object> key() {
        return key;
    }

    @JsonProperty
    @Override
    public Double stddev() {
        return stddev;
    }

    @JsonProperty
    @Override
    public Double average() {
        return average;
    }

    @JsonProperty
    @Override
    public long count() {
        return count;
    }

    @Override
    public String toString() {
        return "Row{"
                + "key=" + key + ", "
                + "stddev=" + stddev + ", "
                + "average=" + average + ", "
                + "count=" + count
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof CompletedFieldMetricsAggregation.Row) {
            CompletedFieldMetricsAggregation.Row that = (CompletedFieldMetricsAggregation.Row) o;
            return this.key.equals(that.key())
                    && this.stddev.equals(that.stddev())
                    && this.average.equals(that.average())
                    && this.count == that.count();
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        // Each step multiplies by 1000003 before XOR-ing in the next field's hash, so the same
        // values placed in different fields give a different hash.
        h$ ^= key.hashCode();
        h$ *= 1000003;
        h$ ^= stddev.hashCode();
        h$ *= 1000003;
        h$ ^= average.hashCode();
        h$ *= 1000003;
        // A count of 7 folds to 7, since its high 32 bits are zero.
        h$ ^= (int) ((count >>> 32) ^ count);
        return h$;
    }
}
