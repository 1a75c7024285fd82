package org.zennoren.plugins.rcf.model;

import com.amazon.randomcutforest.parkservices.state.ThresholdedRandomCutForestState;

import org.zennoren.plugins.rcf.config.DetectorConfig;

/**
 * A snapshot of the detector for persistence.
 * @param config detector configuration
 * @param state detector state
 * @param timestamp time the snapshot was taken
 */
public record TRCFDetectorSnapshot(DetectorConfig config, ThresholdedRandomCutForestState state, long timestamp) {
}
