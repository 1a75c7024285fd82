/*
 * Accumulates a running sum and count of doubles and keeps every value, so mean divides the sum by
 * the count and stddev computes the sample deviation with an n minus one divisor.
 */
package org.zennoren.plugins.outliers.aggregation;

import java.util.ArrayList;
import java.util.List;

public class RunningStats {
    private Double value;
    private long count;
    private final List<Double> values = new ArrayList<>();

    RunningStats(Double value) {
        values.add(value);
        this.value = value;
        this.count = 1L;

    }

    public static RunningStats create(Double value) {
        return new RunningStats(value);
    }

    public RunningStats add(Double newValue) {
        this.value = this.value + newValue;
        this.values.add(newValue);
        this.count = this.count + 1;
        return this;
    }

    public Double mean() {
        return this.value / this.count;
    }

    public Double stddev() {
        // A single value has no spread, and the early return avoids dividing by zero.
        if (this.count <= 1) return 0.0;

        Double mean = mean();
        int count = values.size();

        // For 2, 4 and 6 the mean is 4 and the squared deviations add to 8, so the result is the
        // square root of 8 / 2, which is 2.
        double sumOfSquares = values.stream()
                .map(v -> Math.pow(v - mean, 2))
                .reduce(0.0, Double::sum);

        return Math.sqrt(sumOfSquares / (count - 1));
    }

    private long count() {
        return this.count;
    }
}
