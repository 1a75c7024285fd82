/*
 * Each constant carries its own compute, and the log volume config stores which one reduces its
 * historical bucket counts to a baseline.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor.model;

import java.util.List;

/**
 * How the counts of the historical buckets are reduced to one baseline. An empty list gives 0.
 */
public enum HistoricalStatistic {
    MEAN {
        @Override
        public double compute(List<Long> counts) {
            // average() of an empty stream is empty, hence the 0.
            return counts.stream().mapToLong(Long::longValue).average().orElse(0);
        }
    },
    MEDIAN {
        @Override
        public double compute(List<Long> counts) {
            if (counts.isEmpty()) {
                return 0;
            }
            // Sorts a copy, so the caller's list keeps its order.
            final List<Long> sorted = counts.stream().sorted().toList();
            final int middle = sorted.size() / 2;
            // Odd size takes the middle element; even size averages the two middle ones as a
            // double, e.g. [2, 4, 6, 9] gives (4 + 6) / 2.0 = 5.0.
            return sorted.size() % 2 == 1
                    ? sorted.get(middle)
                    : (sorted.get(middle - 1) + sorted.get(middle)) / 2.0;
        }
    },
    MAX {
        @Override
        public double compute(List<Long> counts) {
            return counts.stream().mapToLong(Long::longValue).max().orElse(0);
        }
    };

    public abstract double compute(List<Long> counts);
}
