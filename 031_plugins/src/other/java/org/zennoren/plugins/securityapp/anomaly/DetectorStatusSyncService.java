/*
 * Brings stored anomaly detector configurations in line with the detectors that actually exist in
 * OpenSearch. syncDetectorConfigStatus selects configs that were created or whose name matches an
 * OpenSearch detector, then syncs each one in isolation. Syncing reads the detector profile by
 * stored id, falls back to a lookup by name on a 400 or 404 reply, and writes the profile's state,
 * error and enabled flag back when they differ. A config with a blank id, or whose detector is
 * found neither by id nor by name, is marked UNKNOWN. It is then relinked to a same-named detector
 * or re-created, and started if it had been enabled.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.google.common.annotations.VisibleForTesting;
import com.mongodb.MongoException;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;
import org.zennoren.plugins.securityapp.anomaly.model.ApiError;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorProfile;
import org.zennoren.plugins.securityapp.anomaly.model.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for synchronizing the detector state between what's stored in mongo and what the Opensearch
 * config looks like.
 */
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
     * Check Opensearch to determine if there are any differences to persisted configurations that have
     * previously been created.  This can happen in case the detector has been deleted externally or disabled by some
     * other means that's external to the Security App interface.
     */
    public void syncDetectorConfigStatus() {
        // Any runtime failure is logged and swallowed, so a run never throws to its caller.
        try {
            if (openSearchClient.anomalyPluginInstalled()) {
                // A wildcard name query lists every detector; only their names are kept for
                // matching.
                final Set<String> openSearchDetectorNames = openSearchClient.queryDetectors("name", "*")
                        .stream()
                        .map(SearchHit::source)
                        .map(AnomalyDetector::name).collect(Collectors.toSet());
                // A config counts even when wasCreated is false if a detector with its name exists
                // in OpenSearch.
                final List<DetectorConfig> configsWithCreatedDetector = detectorService.getConfigurations()
                        .stream().filter(dc -> dc.wasCreated() || openSearchDetectorNames.contains(dc.name()))
                        .collect(Collectors.toList());
                if (configsWithCreatedDetector.isEmpty()) {
                    return;
                }
                syncDetectorsStateIfNeeded(configsWithCreatedDetector);
            } else {
                LOG.error("OpenSearch anomaly detection plugin is not installed. Unable to sync detector status");
            }
        } catch (RuntimeException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private void syncDetectorsStateIfNeeded(List<DetectorConfig> configsWithCreatedDetector) {
        // Each config has its own try, so one failure is logged and the loop continues with the
        // next config.
        for (DetectorConfig config : configsWithCreatedDetector) {
            try {
                // A blank id skips the profile lookup and goes straight to recovery.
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
     * Routes failures: an IllegalStateException from the profile lookup triggers recovery, while
     * Mongo and OpenSearch client errors are only logged.
     */
    private void syncDetectorsStateIfNeeded(DetectorConfig config) {
        try {
            DetectorProfile profile = getDetectorProfile(config); //this method handles the detector not found errors
            syncStatusIfNeeded(config, profile);
        } catch (MongoException e) {
            LOG.error("Error Updating Detector Config Status[{}:{}]. {}", config.id(), config.name(), e.getMessage(), e);
        } catch (IllegalStateException e) {
            recoverFromBadState(config);
        } catch (OpenSearchClientException e) {
            LOG.error("Error Synchronizing '{}'. {}", config.name(), e.getErrorMessage());
        }
    }

    /**
     * Detects and recovers from a corrupted state where the detector config is saved in mongo but there is no
     * corresponding detector in Opensearch.
     *
     * @param origConfig The destroyed detector's configuration object
     */
    private void recoverFromBadState(DetectorConfig origConfig) {
        try {
            LOG.info("Detector '{}' is in a bad state, attempting to recover.", origConfig.name());
            // Persisting the cleared state first means that if re-creation then fails, the stored
            // config holds no detector id and is marked UNKNOWN.
            final DetectorConfig updated = updateToBadState(origConfig, "Sync Error");
            // origConfig is passed as well because its enabled flag, cleared in the updated copy,
            // decides whether the detector is started afterwards.
            recreateCorruptedDetector(origConfig, updated);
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
        // Clears the id and the created and enabled flags, then stores status UNKNOWN with the
        // given message.
        final DetectorConfig badState = origConfig.toBuilder().openSearchId(null).enabled(false).wasCreated(false).build();
        return detectorService.updateCurrentStatus(badState, AnomalyDetectorStatus.UNKNOWN.name(), badStateMsg);
    }

    private void recreateCorruptedDetector(DetectorConfig origConfig, DetectorConfig updatedConfig) {
        // A detector with the same name is adopted, with its id and live status written back and
        // an empty error; only when none exists is a new detector created from the updated config.
        final Optional<SearchHit> optSearch = openSearchClient.findDetectorByName(origConfig.name());
        final DetectorConfig created;
        if (optSearch.isPresent()) {
            LOG.info("Anomaly Detector '{}' already exists.  Updating configuration", origConfig.name());
            final SearchHit searchHit = optSearch.get();
            final String detectorId = searchHit.id();
            final AnomalyDetectorStatus status = detectorService.getCurrentStatus(detectorId);
            final DetectorConfig withCurrentStatus = updatedConfig.toBuilder().openSearchId(detectorId).wasCreated(true).enabled(status.isEnabled()).currentStatus(status.name()).build();
            detectorService.updateCreatedStatus(updatedConfig, detectorId);
            created = detectorService.updateCurrentStatus(withCurrentStatus, status.name(), "");
        } else {
            created = detectorService.createDetector(updatedConfig);
            LOG.info("Re-created Anomaly Detector '{}'", created.name());
        }
        // Uses the enabled flag from before the reset, so only a config that was enabled before
        // recovery is started.
        if (origConfig.enabled()) {
            final DetectorConfig enabled = detectorService.startDetector(created);
            LOG.info("Enabled Anomaly Detector '{}'.  Recovered from corrupted state", enabled.name());
        } else {
            LOG.info("Anomaly Detector '{}' has been created.  Recovered from corrupted state", created.name());
        }
    }

    /**
     * A client error without an ApiError becomes an IllegalStateException, which leads to
     * recovery; one with an ApiError goes to the by-name fallback.
     */
    private DetectorProfile getDetectorProfile(DetectorConfig config) {
        DetectorProfile profile;
        try {
            profile = openSearchClient.getDetectorProfile(config.openSearchId(), true);
        } catch (OpenSearchClientException e) {
            Optional<ApiError> optError = e.getApiError();
            if (!optError.isPresent()) {
                final String msg = String.format(Locale.ENGLISH, "Error getting detector profile for '%s'", config.openSearchId());
                throw new IllegalStateException(msg);
            }
            profile = getDetectorProfileByName(config, optError.get());
        }
        return profile;
    }

    /**
     * Attempts to get the corresponding detector using the detector name property because there is no detector corresponding to
     * the open search id which means that the Opensearch config has been altered by some other means.
     *
     * @param config   the existing detector config (containing a bad open search id)
     * @param apiError the API error which contains the error status
     * @return the corresponding detector profile
     */
    private DetectorProfile getDetectorProfileByName(DetectorConfig config, ApiError apiError) {
        // A missing status maps to -1 and is rejected like any status other than 400 or 404; e.g.
        // 503 throws, while 404 falls back to the name search.
        int status = apiError.status() == null ? -1 : apiError.status();
        if (status != 400 && status != 404) {
            final String msg = String.format(Locale.ENGLISH, "Unable to find detector '%s'", config.openSearchId());
            throw new IllegalStateException(msg);
        }
        Optional<SearchHit> optHit = openSearchClient.findDetectorByName(config.name());
        if (optHit.isPresent()) {
            SearchHit hit = optHit.get();
            // Stores the id found by name before reading that detector's profile.
            detectorService.updateOpenSearchId(config, hit.id());
            DetectorProfile profile = getDetectorProfile(config, hit.id());
            return profile;
        }
        final String error = String.format(Locale.ENGLISH, "Detector Configuration [%s] is invalid.  No OpenSearch Detector exists with ID '%s' or name '%s'", config.id(), config.openSearchId(), config.name());
        throw new IllegalStateException(error);
    }

    private DetectorProfile getDetectorProfile(DetectorConfig config, String detectorId) {
        try {
            DetectorProfile profile = openSearchClient.getDetectorProfile(detectorId, true);
            return profile;
        } catch (OpenSearchClientException e) {
            // recovery by name already failed here, so the config is only marked as disabled
            final DetectorConfig bad = config.toBuilder().enabled(false).currentStatus(AnomalyDetectorStatus.DISABLED.name()).build();
            detectorService.updateCurrentStatus(bad, AnomalyDetectorStatus.DISABLED.name(), e.getErrorMessage());
            // Rethrown unchanged, so the caller logs it as a sync error instead of running
            // recovery.
            throw e;
        }
    }

    private void syncStatusIfNeeded(DetectorConfig config, DetectorProfile profile) {
        if (isSynchronized(config, profile)) {
            LOG.debug("Status for Anomaly detector '{}' is already synchronized.", config.name());
        } else {
            // State strings with no matching enum constant map to getByNameOrDefault's default,
            // which then drives the enabled flag.
            AnomalyDetectorStatus status = AnomalyDetectorStatus.getByNameOrDefault(profile.state());
            String error = profile.error() == null ? "" : profile.error();
            final DetectorConfig toUpdate;
            // The enabled flag is rewritten only when it disagrees with the status; the raw
            // profile state string, not the mapped enum name, is stored.
            if (status.isEnabled() == config.enabled()) {
                toUpdate = config;
            } else {
                toUpdate = config.toBuilder().enabled(status.isEnabled()).build();
            }
            detectorService.updateCurrentStatus(toUpdate, profile.state(), error);
            LOG.debug("Updated state for Anomaly Detector '{}' from '{}' to '{}'", config.name(), config.currentStatus(), profile.state());
        }
    }

    @VisibleForTesting
    static boolean isSynchronized(DetectorConfig config, DetectorProfile profile) {
        // True only when the state equals the stored status, the errors are both blank or equal,
        // and the enabled flag matches the state; e.g. a stored null error and an empty profile
        // error count as equal, while any differing state string makes it false.
        return Objects.equals(profile.state(), config.currentStatus()) && (StringUtils.isBlank(config.error()) && StringUtils.isBlank(profile.error()) || Objects.equals(profile.error(), config.error())) && (config.enabled() == AnomalyDetectorStatus.isEnabledStatus(profile.state()));
    }
}
