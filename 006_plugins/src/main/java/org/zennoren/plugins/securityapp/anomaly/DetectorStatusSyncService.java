/*
 * Keeps stored detector configurations in line with the live OpenSearch detector profiles.
 * syncDetectorConfigStatus picks the configurations marked as created and checks that the anomaly
 * plugin is installed. For each one it then reads the OpenSearch profile and writes the state,
 * enabled flag and error back when they differ. A configuration with no OpenSearch ID, or whose
 * detector cannot be found by ID or by name, goes to recoverFromBadState. That marks it UNKNOWN
 * with "Sync Error", then relinks it to a same-named detector or creates a new one, and starts it
 * if the original was enabled.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.google.common.annotations.VisibleForTesting;
import com.mongodb.MongoException;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.model.ApiError;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorProfile;
import org.zennoren.plugins.securityapp.anomaly.model.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DetectorStatusSyncService {

    private static final Logger LOG = LoggerFactory.getLogger(DetectorStatusSyncService.class);

    private final OpenSearchClient openSearchClient;
    private final OpenSearchAnomalyDetectorService detectorService;

    @Inject
    public DetectorStatusSyncService(OpenSearchClient openSearchClient, OpenSearchAnomalyDetectorService detectorService) {
        this.openSearchClient = openSearchClient;
        this.detectorService = detectorService;
    }

    /**
     * Entry point for a full sync; any RuntimeException is logged here so none reaches the caller,
     * and when no configuration has wasCreated set it returns without contacting OpenSearch at
     * all.
     */
    public void syncDetectorConfigStatus() {
        try {
            // Only configurations that claim to have a created detector are checked, because the
            // others have no OpenSearch detector to compare against.
            List<DetectorConfig> configsWithCreatedDetector = detectorService.getConfigurations().stream().filter(DetectorConfig::wasCreated).collect(Collectors.toList());
            if (configsWithCreatedDetector.isEmpty()) {
                return;
            }
            if (openSearchClient.anomalyPluginInstalled()) {
                syncDetectorsStateIfNeeded(configsWithCreatedDetector);
            } else {
                LOG.error("OpenSearch anomaly detection plugin is not installed. Unable to sync detector status");
            }
        } catch (RuntimeException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Each configuration has its own try/catch, so a failure on one is logged and the loop goes on
     * to the next.
     */
    private void syncDetectorsStateIfNeeded(List<DetectorConfig> configsWithCreatedDetector) {
        for (DetectorConfig config : configsWithCreatedDetector) {
            try {
                // A created configuration with a blank OpenSearch ID cannot be profiled, so it
                // goes straight to recovery without a profile request.
                if (StringUtils.isBlank(config.openSearchId())) {
                    LOG.error("Anomaly detector '{}' does not have an OpenSearch Detector ID.  Will attempt to recover", config.name());
                    recoverFromBadState(config);
                    continue;
                }
                syncDetectorsStateIfNeeded(config);
            } catch (RuntimeException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Fetches the profile and syncs it; the three catches split the failures: storage errors are
     * only logged, an unlocatable detector triggers recovery, and OpenSearch client errors are
     * logged without recovery.
     */
    private void syncDetectorsStateIfNeeded(DetectorConfig config) {
        try {
            DetectorProfile profile = getDetectorProfile(config);
            syncStatusIfNeeded(config, profile);
        } catch (MongoException e) {
            LOG.error("Error Updating Detector Config Status[{}:{}]. {}", config.id(), config.name(), e.getMessage(), e);
        } catch (IllegalStateException e) {
            // getDetectorProfile throws IllegalStateException when the profile call fails without
            // an ApiError, when the error status is neither 400 nor 404, or when no detector with
            // the configuration's name exists.
            recoverFromBadState(config);
        } catch (OpenSearchClientException e) {
            LOG.error("Error Synchronizing '{}'. {}", config.name(), e.getErrorMessage());
        }
    }

    private void recoverFromBadState(DetectorConfig origConfig) {
        try {
            LOG.info("Detector '{}' is in a bad state, attempting to recover.", origConfig.name());
            // The bad state is stored first (no OpenSearch ID, disabled, wasCreated false,
            // UNKNOWN, "Sync Error"), so that if recreation below fails the stored record no
            // longer points at a detector.
            DetectorConfig updated = updateToBadState(origConfig, "Sync Error");
            // The original flag is tested because the updated copy always has wasCreated cleared.
            if (origConfig.wasCreated()) {
                recreateCorruptedDetector(origConfig, updated);
            } else {
                LOG.info("Anomaly Detector '{}' was recovered from a bad state.", origConfig.name());
            }
        } catch (OpenSearchClientException e) {
            String error = e.getErrorMessage();
            LOG.error("OpenSearch error while attempting to recover Detector '{}' corrupted state. {}", origConfig.name(), error);
        } catch (IllegalStateException e) {
            LOG.error(e.getMessage(), e);
        } catch (MongoException e) {
            LOG.error("Error updating detector status. {}", e.getMessage(), e);
        }
    }

    private DetectorConfig updateToBadState(DetectorConfig origConfig, String badStateMsg) {
        DetectorConfig badState = origConfig.toBuilder()
                .openSearchId(null)
                .enabled(false)
                .wasCreated(false)
                .build();
        return detectorService.updateCurrentStatus(badState, AnomalyDetectorStatus.UNKNOWN.name(), badStateMsg);
    }

    /**
     * A detector with the same name is reused when it exists. Its ID is linked through
     * updateCreatedStatus, then its enabled flag and status are copied onto the record. Otherwise
     * a new detector is created, which is not started.
     */
    private void recreateCorruptedDetector(DetectorConfig origConfig, DetectorConfig updatedConfig) {
        Optional<SearchHit> optSearch = openSearchClient.findDetectorByName(origConfig.name());
        DetectorConfig created;
        if (optSearch.isPresent()) {
            LOG.info("Anomaly Detector '{}' already exists.  Updating configuration", origConfig.name());
            SearchHit searchHit = optSearch.get();
            String detectorId = searchHit.id();
            // getCurrentStatus returns UNKNOWN instead of throwing when the profile read fails, so
            // linking goes ahead even then.
            AnomalyDetectorStatus status = detectorService.getCurrentStatus(detectorId);
            DetectorConfig linked = detectorService.updateCreatedStatus(updatedConfig, detectorId);
            DetectorConfig withCurrentStatus = linked.toBuilder()
                    .enabled(status.isEnabled())
                    .currentStatus(status.name())
                    .build();
            created = detectorService.updateCurrentStatus(withCurrentStatus, status.name(), "");
        } else {
            created = detectorService.createDetector(updatedConfig);
            LOG.info("Re-created Anomaly Detector '{}'", created.name());
        }

        // The decision to start uses the original enabled flag, because the updated configuration
        // was stored as disabled.
        if (origConfig.enabled()) {
            DetectorConfig enabled = detectorService.startDetector(created);
            LOG.info("Enabled Anomaly Detector '{}'.  Recovered from corrupted state", enabled.name());
        } else {
            LOG.info("Anomaly Detector '{}' has been created.  Recovered from corrupted state", created.name());
        }
    }

    /**
     * The profile is first read by the stored ID. A client error that carries an ApiError falls
     * back to a lookup by name. One without an ApiError becomes an IllegalStateException, which
     * sends the caller into recovery.
     */
    private DetectorProfile getDetectorProfile(DetectorConfig config) {
        DetectorProfile profile;
        try {
            profile = openSearchClient.getDetectorProfile(config.openSearchId(), true);
        } catch (OpenSearchClientException e) {
            Optional<ApiError> optError = e.getApiError();
            if (!optError.isPresent()) {
                String msg = String.format(Locale.ENGLISH, "Error getting detector profile for '%s'", config.openSearchId());
                throw new IllegalStateException(msg);
            }
            profile = getDetectorProfileByName(config, optError.get());
        }

        return profile;
    }

    private DetectorProfile getDetectorProfileByName(DetectorConfig config, ApiError apiError) {
        // A null status becomes -1 so unboxing cannot fail, and it then falls into the non-400/404
        // branch. For example, 404 leads to a name search, while 500 throws "Unable to find
        // detector".
        int status = apiError.status() == null ? -1 : apiError.status();
        if (status == 400 || status == 404) {
            Optional<SearchHit> optHit = openSearchClient.findDetectorByName(config.name());
            if (optHit.isPresent()) {
                SearchHit hit = optHit.get();
                // The found ID is stored, and the profile is read with that ID directly, since the
                // config object passed on still carries the old one.
                detectorService.updateOpenSearchId(config, hit.id());
                return getDetectorProfile(config, hit.id());
            } else {
                String error = String.format(Locale.ENGLISH, "Detector Configuration [%s] is invalid.  No OpenSearch Detector exists with ID '%s' or name '%s'",
                        config.id(), config.openSearchId(), config.name());
                throw new IllegalStateException(error);
            }
        } else {
            String msg = String.format(Locale.ENGLISH, "Unable to find detector '%s'", config.openSearchId());
            throw new IllegalStateException(msg);
        }
    }

    /**
     * If even the profile by found ID fails, the configuration is stored as DISABLED with the
     * OpenSearch error message. The exception is then rethrown for the caller to log.
     */
    private DetectorProfile getDetectorProfile(DetectorConfig config, String detectorId) {
        try {
            return openSearchClient.getDetectorProfile(detectorId, true);
        } catch (OpenSearchClientException e) {
            DetectorConfig bad = config.toBuilder()
                    .enabled(false)
                    .currentStatus(AnomalyDetectorStatus.DISABLED.name())
                    .build();
            detectorService.updateCurrentStatus(bad, AnomalyDetectorStatus.DISABLED.name(), e.getErrorMessage());
            throw e;
        }
    }

    private void syncStatusIfNeeded(DetectorConfig config, DetectorProfile profile) {
        if (isSynchronized(config, profile)) {
            LOG.debug("Status for Anomaly detector '{}' is already synchronized.", config.name());
        } else {
            // An unrecognised state string is mapped to a default status by getByNameOrDefault,
            // and only its enabled flag is used here; the raw profile state is what gets stored.
            AnomalyDetectorStatus status = AnomalyDetectorStatus.getByNameOrDefault(profile.state());
            String error = profile.error() == null ? "" : profile.error();
            DetectorConfig toUpdate;
            // A new config copy is built only when the enabled flag must change.
            if (status.isEnabled() == config.enabled()) {
                toUpdate = config;
            } else {
                toUpdate = config.toBuilder().enabled(status.isEnabled()).build();
            }

            detectorService.updateCurrentStatus(toUpdate, profile.state(), error);
            LOG.debug("Updated state for Anomaly Detector '{}' from '{}' to '{}'",
                    config.name(), config.currentStatus(), profile.state());
        }
    }

    /**
     * All three must hold: equal state strings; errors either both blank or equal; and the
     * config's enabled flag agreeing with isEnabledStatus of the profile state. For example, a
     * config error of null with a profile error of "" counts as matching, because both are blank.
     */
    @VisibleForTesting
    static boolean isSynchronized(DetectorConfig config, DetectorProfile profile) {
        return Objects.equals(profile.state(), config.currentStatus()) &&
                (StringUtils.isBlank(config.error()) && StringUtils.isBlank(profile.error()) || Objects.equals(profile.error(), config.error())) &&
                config.enabled() == AnomalyDetectorStatus.isEnabledStatus(profile.state());
    }
}
