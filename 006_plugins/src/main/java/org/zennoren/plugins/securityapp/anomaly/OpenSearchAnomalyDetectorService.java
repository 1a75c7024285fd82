/*
 * Coordinates stored detector configurations (through DetectorConfigService) with OpenSearch
 * anomaly detectors (through OpenSearchClient). DetectorMappingService turns a configuration into
 * a detector request or back into a user definition. Creating a definition only saves the
 * configuration. Starting finds a same-named detector or creates one, starts it unless its profile
 * already shows an enabled state, and records the state read back. Stopping stops the detector if
 * enabled, deletes it and records "NOT CREATED". Updating an enabled definition stops and deletes
 * the detector first, saves the definition, then creates and starts a fresh detector.
 */
package org.zennoren.plugins.securityapp.anomaly;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorDefinition;
import org.zennoren.plugins.securityapp.anomaly.config.FeatureField;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;
import org.zennoren.plugins.securityapp.anomaly.model.ApiError;
import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorProfile;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;
import org.zennoren.plugins.securityapp.anomaly.model.SearchHit;
import org.zennoren.plugins.securityapp.anomaly.rest.DetectorConfigUpdateRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSearchAnomalyDetectorService {

    private static final Logger LOG = LoggerFactory.getLogger(OpenSearchAnomalyDetectorService.class);

    private final OpenSearchClient openSearchClient;
    private final DetectorConfigService configService;
    private final DetectorMappingService mappingService;

    @Inject
    public OpenSearchAnomalyDetectorService(DetectorConfigService detectorConfigService,
                                            OpenSearchClient openSearchClient,
                                            DetectorMappingService mappingService) {
        this.openSearchClient = openSearchClient;
        this.configService = detectorConfigService;
        this.mappingService = mappingService;
    }

    /**
     * These four methods delegate straight to DetectorConfigService, so DetectorStatusSyncService
     * reaches configuration storage through this class.
     */
    public DetectorConfig updateCreatedStatus(DetectorConfig detectorConfig, String openSearchDetectorId) {
        return configService.updateCreatedStatus(detectorConfig, openSearchDetectorId);
    }

    public void updateOpenSearchId(DetectorConfig config, String detectorId) {
        configService.updateOpenSearchId(config, detectorId);
    }

    public DetectorConfig updateCurrentStatus(DetectorConfig detectorConfig, String currentStatus, String errorMsg) {
        return configService.updateCurrentStatus(detectorConfig, currentStatus, errorMsg);
    }

    public List<DetectorConfig> getConfigurations() {
        return configService.getConfigurations();
    }

    /**
     * Delete a Security Application Anomaly Detector.  Will stop the OpenSearch Anomaly detector and delete the configuration
     *
     * @param id MongoDb id of the detector configuration
     */
    public void deleteDetectorById(String id) {
        // An unknown ID is reported as IllegalArgumentException before anything in OpenSearch is
        // touched.
        DetectorConfig config = configService.getConfigurationById(id).orElseThrow(() -> {
            String error = String.format(Locale.ENGLISH, "Could not find a Detector Configuration with ID: '%s'", id);
            return new IllegalArgumentException(error);
        });
        deleteDetector(config);
    }

    /**
     * The OpenSearch detector is stopped and deleted only when the configuration is marked created
     * and a detector with its stored ID exists. The configuration itself is deleted in every case
     * that reaches the last line.
     */
    public void deleteDetector(DetectorConfig config) {
        if (config.wasCreated()) {
            if (openSearchClient.detectorExists(config.openSearchId())) {
                stopOpenSearchDetector(config);
            }
        }
        configService.delete(config);
    }

    /**
     * Updates the current DetectorDefinition
     *
     * @param definition        User-friendly Detector Definition
     * @param currentDetectorId MongoDB ID of the current Detector Configuration
     * @return DetectorDefinition
     */
    public DetectorDefinition updateDetectorDefinition(DetectorDefinition definition, String currentDetectorId) {
        // Validation runs before the lookup, so an invalid definition is rejected even when the ID
        // is unknown.
        validateDetectorCreateUpdate(definition);
        DetectorConfig origConfig = configService.getConfigurationById(currentDetectorId).orElseThrow(() -> {
            String error = String.format(Locale.ENGLISH, "Could not find a Detector Configuration with ID: '%s'", currentDetectorId);
            return new IllegalArgumentException(error);
        });
        // Name clash check that lets a configuration keep its own name; only a different record
        // with the same name is rejected.
        configService.getConfigurationByName(definition.name()).ifPresent(config -> {
            if (!Objects.equals(config.id(), origConfig.id())) {
                String error = String.format(Locale.ENGLISH,
                        "Detector with name '%s' already exists. Detector names must be unique", definition.name());
                throw new IllegalArgumentException(error);
            }
        });

        if (origConfig.enabled()) {
            // Must stop Detector first...
            DetectorConfig disabled = origConfig.toBuilder().enabled(false).build();
            // stopOpenSearchDetector both stops and deletes the OpenSearch detector, throwing
            // IllegalStateException itself if the delete fails. The enabled flag of its result is
            // checked as a further guard.
            DetectorConfig updatedConfig = stopOpenSearchDetector(disabled);
            if (updatedConfig.enabled()) {
                LOG.error("Unable to stop detector '{}'", origConfig.name());
                throw new IllegalStateException("Unable to stop OpenSearch Anomaly Detector. " + origConfig.name());
            }
        }

        // Now Update the configuration
        DetectorConfig withNewDef = origConfig.withDefinition(definition);
        // Stored from origConfig, so the enabled flag saved here is the pre-update one, not the
        // disabled copy used for stopping.
        DetectorConfig updatedConfig = configService.updateDetectorDefinition(withNewDef);

        // Now let's create and enable the detector if so configured
        if (updatedConfig.enabled()) {
            // A new detector is always created here rather than looked up, because any previous
            // one was deleted by the stop above.
            AnomalyDetector detector = mappingService.mapConfigToDetector(updatedConfig);
            DetectorConfig enabled = updatedConfig.toBuilder().enabled(true).build();
            updatedConfig = createAndStartDetector(detector, enabled);
        }

        // Map the updatedConfig to the User Definition and return
        return DetectorMappingService.mapConfigToDefinition(updatedConfig);
    }

    /**
     * Start or Stop the designated DetectorConfig
     * <p>
     * <p>
     * Updates the configuration
     * <p>
     * Updates the backing OpenSearch Detector
     *
     * @param detectorConfig Updated Detector Configuration
     * @param request        Update request from the user
     * @return DetectorConfig
     */
    public DetectorConfig updateDetectorStatus(DetectorConfig detectorConfig, DetectorConfigUpdateRequest request) {
        // The request's enabled flag is applied to the config before either path, so the record
        // written by start or stop carries the requested flag.
        DetectorConfig config = detectorConfig.toBuilder().enabled(request.enabled()).build();
        DetectorConfig response;
        if (request.enabled()) { // Let's create and start the detector, if needed
            response = createIfNeededAndStartDetector(config);
        } else {
            response = stopOpenSearchDetector(config);
        }
        return response;
    }

    public DetectorConfig updateDetectorStatus(DetectorConfigUpdateRequest request) {
        DetectorConfig config = configService.getConfigurationById(request.id())
                .orElseThrow(() -> {
                    String error = String.format(Locale.ENGLISH, "Anomaly Detector '%s' not found.", request.id());
                    return new IllegalArgumentException(error);
                });
        return updateDetectorStatus(config, request);
    }

    /**
     * Builds a start request for the config's own ID and runs it through updateDetectorStatus,
     * which finds or creates the OpenSearch detector before starting it.
     */
    public DetectorConfig startDetector(DetectorConfig config) {
        DetectorConfig enabled = config.toBuilder().enabled(true).build();
        DetectorConfigUpdateRequest request = DetectorConfigUpdateRequest.Builder
                .builder()
                .enabled(enabled.enabled())
                .id(config.id())
                .build();
        return updateDetectorStatus(enabled, request);
    }

    /**
     * Creates the OpenSearch detector, stores its ID, then starts it; callers must already know no
     * detector with this name should be reused.
     */
    private DetectorConfig createAndStartDetector(AnomalyDetector detector, DetectorConfig config) {
        DetectorConfig updatedConfig = createDetector(config, detector);
        return startOpenSearchDetector(updatedConfig);
    }

    /**
     * Creates the Security Application Anomaly Detector Configuration.  Will NOT create the OpenSearch Anomaly Detector
     *
     * @param definition Detector Definition from the User
     * @return modified Detector Definition
     */
    public DetectorDefinition createDetectorDefinition(DetectorDefinition definition) {
        // Any existing configuration with the same name rejects the new one. Nothing is created in
        // OpenSearch here.
        validateDetectorCreateUpdate(definition);
        configService.getConfigurationByName(definition.name()).ifPresent(config -> {
            String error = String.format(Locale.ENGLISH,
                    "Detector with name '%s' already exists. Detector names must be unique", definition.name());
            throw new IllegalArgumentException(error);
        });

        DetectorConfig savedConfig = configService.saveDetectorConfiguration(definition);
        return DetectorMappingService.mapConfigToDefinition(savedConfig);
    }

    /**
     * Checks run in order and the first failure is thrown. Examples: an interval or window delay
     * of 0, or a shingle size of 0 or 61, is rejected, while 1 and 60 pass. An empty feature list
     * is rejected, as is a feature with an empty name, field or operation.
     */
    private void validateDetectorCreateUpdate(DetectorDefinition definition) throws IllegalArgumentException {
        assertValidCategoryFields(definition.categoryField());
        if (definition.detectorIntervalMinutes() < 1) {
            throw new IllegalArgumentException("The Detector Interval cannot be less than 1 minute.");
        }
        if (definition.windowDelayMinutes() < 1) {
            throw new IllegalArgumentException("The Window Delay cannot be less than 1 minute.");
        }
        if (definition.shingleSize() < 1 || definition.shingleSize() > 60) {
            throw new IllegalArgumentException("The Shingle Size must be a value between 1 and 60.");
        }
        if (definition.featureFields().isEmpty()) {
            throw new IllegalArgumentException("A Feature is required.");
        }
        for (FeatureField featureField : definition.featureFields()) {
            if (StringUtils.isEmpty(featureField.featureName())) {
                throw new IllegalArgumentException("A Feature Name is required.");
            }
            if (StringUtils.isEmpty(featureField.fieldName())) {
                throw new IllegalArgumentException("A Feature Field is required.");
            }
            if (StringUtils.isEmpty(featureField.operation())) {
                throw new IllegalArgumentException("A Feature Operation is required.");
            }
        }
    }

    private static void assertValidCategoryFields(List<String> categoryFields) {
        // Every occurrence of a repeated value is kept, so ["a","b","a"] reports "a,a".
        // Collections.frequency scans the list once per element.
        String duplicates = categoryFields.stream().filter(e -> Collections.frequency(categoryFields, e) > 1)
                .collect(Collectors.joining(","));
        if (!duplicates.isEmpty()) {
            throw new IllegalArgumentException("Duplicate Category Fields found: " + duplicates);
        }
        // Blanks are checked after duplicates, so ["", ""] is reported as duplicate fields, not
        // blank ones.
        long blanks = categoryFields.stream().filter(StringUtils::isBlank).count();
        if (blanks > 0) {
            throw new IllegalArgumentException("Blank Category Fields found.");
        }
    }

    /**
     * Maps the configuration to an OpenSearch detector request and creates it; the detector is not
     * started.
     */
    public DetectorConfig createDetector(DetectorConfig detectorConfig) {
        AnomalyDetector detector = mappingService.mapConfigToDetector(detectorConfig);
        return createDetector(detectorConfig, detector);
    }

    /**
     * Creates the OpenSearch Detector and updates the configuration.  Will NOT start the backing OpenSearch detector.
     *
     * @param detectorConfig Tracks the state of the in-use OpenSearch Anomaly detector
     * @param detector       OpenSearch Anomaly Detector
     * @return Updated DetectorConfig with the ID of the OpenSearch Detector
     */
    private DetectorConfig createDetector(DetectorConfig detectorConfig, AnomalyDetector detector) {
        DetectorResponse response = openSearchClient.createAnomalyDetector(detector);
        DetectorConfig updated = configService.updateCreatedStatus(detectorConfig, response.id());
        // A null result from storage becomes an IllegalStateException naming the configuration.
        if (updated == null) {
            String error = String.format(Locale.ENGLISH, "Unable to update configuration status for '%s'", detectorConfig.name());
            throw new IllegalStateException(error);
        }
        return updated;
    }

    private DetectorConfig createIfNeededAndStartDetector(DetectorConfig config) {
        DetectorConfig latestConfig = getOrCreateDetector(config);
        return startOpenSearchDetector(latestConfig);
    }

    /**
     * Gets or creates the OpenSearch Detector.
     *
     * @param config Tracks the state of the in-use OpenSearch Anomaly detector
     * @return DetectorConfig
     */
    private DetectorConfig getOrCreateDetector(DetectorConfig config) {
        // A detector found by name is reused and its ID stored, so starting a configuration does
        // not create a second detector with the same name.
        Optional<SearchHit> optHit = openSearchClient.findDetectorByName(config.name());
        DetectorConfig latestConfig;
        if (optHit.isPresent()) {
            String detectorId = optHit.get().id();
            latestConfig = configService.updateCreatedStatus(config, detectorId);
        } else {
            latestConfig = createDetector(config);
        }
        return latestConfig;
    }

    /**
     * The start request is sent only when the current status is not an enabled one. An error in
     * the response is thrown as IllegalStateException with its reason. The status is then read
     * again and stored with an empty error, so the record reflects what OpenSearch reports after
     * the call.
     */
    private DetectorConfig startOpenSearchDetector(DetectorConfig config) {
        AnomalyDetectorStatus preStartStatus = getCurrentStatus(config.openSearchId());
        if (!preStartStatus.isEnabled()) {
            DetectorStatusResponse statusResponse = openSearchClient.startDetector(config.openSearchId());
            if (statusResponse.error() != null) {
                ApiError.Error error = statusResponse.error();
                throw new IllegalStateException(error.reason());
            }
        }
        AnomalyDetectorStatus currentState = getCurrentStatus(config.openSearchId());
        return configService.updateCurrentStatus(config, currentState.name(), "");
    }

    /**
     * Reads the profile without the state flag used by the sync service. A client error or an
     * IllegalArgumentException from the read or the mapping gives UNKNOWN instead of propagating.
     */
    public AnomalyDetectorStatus getCurrentStatus(String detectorId) {
        try {
            DetectorProfile profile = openSearchClient.getDetectorProfile(detectorId, false);
            return AnomalyDetectorStatus.getByNameOrDefault(profile.state());
        } catch (OpenSearchClientException | IllegalArgumentException ignore) {
            // Ignore and just return Unknown
        }
        return AnomalyDetectorStatus.UNKNOWN;
    }

    private DetectorConfig stopOpenSearchDetector(DetectorConfig config) {
        String detectorId;
        // Without a stored ID the detector is looked up by name. If none is found, the bad state
        // written by the helper is returned, and no stop or delete is sent.
        if (config.openSearchId() == null) {
            DetectorConfig latestConfig = getConfigWithValidOpenSearchIdOrUpdatedWithBadState(config);
            if (latestConfig.openSearchId() == null) {
                return latestConfig;
            } else {
                detectorId = latestConfig.openSearchId();
            }
        } else {
            detectorId = config.openSearchId();
        }
        // Stop is issued only if the detector reports an enabled status; the delete follows either
        // way.
        stopEnabledDetector(detectorId);
        DeleteDetectorResponse deleteResponse = openSearchClient.deleteDetectorById(detectorId);
        // A not-found response counts as success, so stopping a detector that is already gone
        // still records "NOT CREATED".
        if (deleteResponse.isNotFound() || deleteResponse.isDeleted()) {
            return configService.updateCurrentStatus(config, "NOT CREATED", "");
        }
        LOG.error("Unable to stop detector");
        throw new IllegalStateException("Unable to stop detector");
    }

    /**
     * When a same-named detector exists, a copy carrying its ID is returned without being saved.
     * Otherwise the configuration is stored as disabled, not created, UNKNOWN, with "Sync Error".
     */
    private DetectorConfig getConfigWithValidOpenSearchIdOrUpdatedWithBadState(DetectorConfig config) {
        Optional<SearchHit> hit = openSearchClient.findDetectorByName(config.name());
        if (hit.isPresent()) {
            return config.toBuilder().openSearchId(hit.get().id()).build();
        }
        DetectorConfig bad = config.toBuilder()
                .enabled(false)
                .wasCreated(false)
                .build();
        return configService.updateCurrentStatus(bad, AnomalyDetectorStatus.UNKNOWN.name(), "Sync Error");
    }

    /**
     * Does nothing when the status is not enabled, including when the profile read failed and gave
     * UNKNOWN, if that status is not an enabled one. A stop error is logged and thrown with its
     * reason.
     */
    private void stopEnabledDetector(String detectorId) {
        AnomalyDetectorStatus preStopStatus = getCurrentStatus(detectorId);
        if (preStopStatus.isEnabled()) {
            DetectorStatusResponse statusResponse = openSearchClient.stopDetector(detectorId);
            if (statusResponse.error() != null) {
                ApiError.Error error = statusResponse.error();
                LOG.error("Unable to stop detector. {}", error.reason());
                throw new IllegalStateException(error.reason());
            }
        }
    }
}
