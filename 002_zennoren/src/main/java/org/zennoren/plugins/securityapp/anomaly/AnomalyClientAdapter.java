/*
 * Defines the two detector operations, deleting a detector and stopping it, each by id, returning
 * parsed response models.
 */
package org.zennoren.plugins.securityapp.anomaly;

import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;

public interface AnomalyClientAdapter {

    DeleteDetectorResponse deleteDetectorById(String detectorId);

    DetectorStatusResponse stopDetector(String detectorId);
}
