package org.zennoren.plugins.rcf.model;

import org.zennoren.plugins.rcf.config.DetectorConfig;

/**
 * Abstraction around the actual model code.
 */
public interface AnomalyDetector {
    /**
     * identifier for this detector, maps to other objects like model state in the db
     */
    String id();

    /**
     * The configuration settings for the detector
     */
    DetectorConfig config();

    /**
     *  process an input, update live model and get results. Main function of detector
     */
    AnomalyResult process(AnomalyInput anomalyInput);

    /**
     * Optional operation: the default throws UnsupportedOperationException, so callers must expect
     * backends that do not override it.
     */
    default AnomalyResult scoreOnly(AnomalyInput anomalyInput) {
        throw new UnsupportedOperationException("scoreOnly not supported by this backend");
    }
}
