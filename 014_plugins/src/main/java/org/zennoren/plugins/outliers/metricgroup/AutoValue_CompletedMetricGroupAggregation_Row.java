/*
 * Immutable row of a metric-group result: a list of group values paired with one numeric value.
 * Both fields are required, so the constructor throws NullPointerException on either null, and
 * equals, hashCode and toString are all built from the two fields.
 */
package org.zennoren.plugins.outliers.metricgroup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

final class AutoValue_CompletedMetricGroupAggregation_Row extends CompletedMetricGroupAggregation.Row {

    private final List<Object> key;
    private final Double value;

    AutoValue_CompletedMetricGroupAggregation_Row(
            List<Object> key,
            Double value) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }
        this.key = key;
        if (value == null) {
            throw new NullPointerException("Null value");
        }
        this.value = value;
    }

    @JsonProperty
    @Override
    public List<Object> key() {
        return key;
    }

    @JsonProperty
    @Override
    public Double value() {
        return value;
    }

    @Override
    public String toString() {
        return "Row{"
                + "key=" + key + ", "
                + "value=" + value
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares through the accessors, so any Row implementation with an equal key list (same
        // elements in the same order) and an equal value matches; Double.equals counts NaN as
        // equal to NaN but 0.0 as unequal to -0.0.
        if (o instanceof CompletedMetricGroupAggregation.Row) {
            CompletedMetricGroupAggregation.Row that = (CompletedMetricGroupAggregation.Row) o;
            return this.key.equals(that.key())
                    && this.value.equals(that.value());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= key.hashCode();
        h$ *= 1000003;
        h$ ^= value.hashCode();
        return h$;
    }
}
