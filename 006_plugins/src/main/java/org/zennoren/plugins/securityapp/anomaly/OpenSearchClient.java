/*
 * Abstraction over the OpenSearch anomaly detection API used by both detector services. It covers
 * detector lookup by ID, by name and by query, profile reads, create, start, stop and delete,
 * anomaly search, and a check that the plugin is installed.
 */
package org.zennoren.plugins.securityapp.anomaly;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalySearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorProfile;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorSearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorWildcardQuery;
import org.zennoren.plugins.securityapp.anomaly.model.SearchHit;

public interface OpenSearchClient {

    /**
     * Derived from findDetectorById, so implementations only need to supply the lookup.
     */
    default boolean detectorExists(String detectorId) {
        return findDetectorById(detectorId).isPresent();
    }

    DetectorSearchResults queryDetectors(DetectorWildcardQuery query);

    /**
     * Name lookups are how both services relink or reuse a detector when a stored ID is missing or
     * stale.
     */
    Optional<SearchHit> findDetectorByName(String name);

    List<SearchHit> queryDetectors(String field, String value);

    Optional<DetectorResponse> findDetectorById(String detectorId);

    /**
     * DetectorStatusSyncService passes true for the flag and getCurrentStatus passes false; both
     * read the state and error from the returned profile.
     */
    DetectorProfile getDetectorProfile(String detectorId, boolean state);

    DeleteDetectorResponse deleteDetectorById(String detectorId);

    DetectorStatusResponse startDetector(String detectorId);

    DetectorStatusResponse stopDetector(String detectorId);

    DetectorResponse createAnomalyDetector(AnomalyDetector detector);

    AnomalySearchResults searchAnomalies(String detectorId, long rangeStartMillis, long rangeEndMillis, int maxAnomalies, int shingleSize);

    /**
     * Checked before each sync run; a false result makes the sync log an error and skip all
     * configurations.
     */
    boolean anomalyPluginInstalled();
}
