package org.zennoren.plugins.rcf.model;

/**
 * Result of processing a single input with an {@link AnomalyDetector}.
 */
public record AnomalyResult(boolean ready, double score, double grade, boolean isAnomaly, double threshold) {
    /**
     * Score and threshold are NaN, which compares false to every number, so threshold checks on a
     * not-ready result never fire; check ready first.
     */
    public static AnomalyResult notReady() {
        return new AnomalyResult(false, Double.NaN, 0.0, false, Double.NaN);
    }
}
