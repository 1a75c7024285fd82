/*
 * Keeps stored detector configurations in step with anomaly detectors in OpenSearch, using
 * DetectorConfigService for storage, OpenSearchClient for the remote calls and
 * DetectorMappingService to turn a stored configuration into a detector request. Creating a
 * definition only validates and saves it. Enabling a configuration finds a remote detector by name
 * or creates one, starts it and stores the reported state. Disabling or deleting stops and then
 * deletes the remote detector and stores "NOT CREATED". Changing the definition of an enabled
 * configuration runs in a fixed order: stop and delete the remote detector, save the new
 * definition, then create and start a fresh detector. Bad input raises IllegalArgumentException
 * and failed OpenSearch calls raise IllegalStateException.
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
    public OpenSearchAnomalyDetectorService(DetectorConfigService detectorConfigService, OpenSearchClient openSearchClient, DetectorMappingService mappingService) {
        this.openSearchClient = openSearchClient;
        this.configService = detectorConfigService;
        this.mappingService = mappingService;
    }

    /**
     * This and the next three methods pass straight through to the config service and make no
     * OpenSearch calls.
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
     * Resolves the stored configuration first, so an unknown id throws IllegalArgumentException
     * before anything in OpenSearch is touched.
     */
    public void deleteDetectorById(String detectorId) {
        final DetectorConfig config = configService.getConfigurationById(detectorId).orElseThrow(() -> {
            final String error = String.format(Locale.ENGLISH, "Could not find a Detector Configuration with ID: '%s'", detectorId);
            return new IllegalArgumentException(error);
        });

        deleteDetector(config);
    }

    /**
     * The remote stop and delete run only when the configuration was created and OpenSearch still
     * reports its detector. Otherwise only the stored configuration is removed. If stopping
     * throws, the delete below is never reached and the stored configuration is kept.
     */
    public void deleteDetector(DetectorConfig config) {
        if (config.wasCreated() && openSearchClient.detectorExists(config.openSearchId())) {
            stopOpenSearchDetector(config);
        }
        configService.delete(config);
    }

    /**
     * Validates the definition, checks that the name is unique, stops the running detector if
     * there is one, stores the new definition, and recreates the detector when the stored result
     * is still enabled. The definition returned is mapped from what was finally stored.
     */
    public DetectorDefinition updateDetectorDefinition(DetectorDefinition definition, String currentDetectorId) {
        // check for required or correctly formatted fields
        validateDetectorCreateUpdate(definition);

        // do NOT allow updating a configuration to a new name that already exists with a different detector id
        final DetectorConfig origConfig = configService.getConfigurationById(currentDetectorId).orElseThrow(() -> {
            final String error = String.format(Locale.ENGLISH, "Could not find a Detector Configuration with ID: '%s'", currentDetectorId);
            return new IllegalArgumentException(error);
        });
        configService.getConfigurationByName(definition.name())
                .ifPresent(config -> {
                    // The check compares ids, so keeping the configuration's own current name
                    // passes, while taking another configuration's name fails.
                    if (!Objects.equals(config.id(), origConfig.id())) {
                        final String error = String.format(Locale.ENGLISH, "Detector with name '%s' already exists. Detector names must be unique", definition.name());
                        throw new IllegalArgumentException(error);
                    }
                });

        if (origConfig.enabled()) {
            // must first stop and delete detector in OpenSearch
            // so that the detector configuration is not running when the new one is added
            final DetectorConfig disabled = origConfig.toBuilder().enabled(false).build();
            final DetectorConfig updatedConfig = stopOpenSearchDetector(disabled);
            if (updatedConfig.enabled()) {
                LOG.error("Unable to stop detector '{}'", origConfig.name());
                throw new IllegalStateException("Unable to stop OpenSearch Anomaly Detector. " + origConfig.name());
            }
        }

        // Built from origConfig rather than from the stopped copy. Whether a detector is recreated
        // therefore depends on the enabled flag in the config that the config service returns
        // below.
        final DetectorConfig withNewDef = origConfig.withDefinition(definition);

        // update the stored configuration now that OpenSearch state has been changed (i.e. stopped and deleted)
        DetectorConfig updatedConfig = configService.updateDetectorDefinition(withNewDef);

        if (updatedConfig.enabled()) {
            // A new remote detector is always created here, because the old one was deleted by the
            // stop step above.
            final AnomalyDetector detector = mappingService.mapConfigToDetector(updatedConfig);
            final DetectorConfig enabled = updatedConfig.toBuilder().enabled(true).build();
            updatedConfig = createAndStartDetector(detector, enabled);
        }

        return DetectorMappingService.mapConfigToDefinition(updatedConfig);
    }

    /**
     * Applies the requested enabled flag to a copy and picks one of three paths: enabling finds or
     * creates and then starts the detector, disabling a detector that exists stops and deletes it,
     * and disabling one that was never created only stores "NOT CREATED" with an empty error. For
     * example, a request with enabled=false for a config whose wasCreated() is false makes no
     * OpenSearch call.
     */
    public DetectorConfig updateDetectorStatus(DetectorConfig detectorConfig, DetectorConfigUpdateRequest request) {

        final DetectorConfig config = detectorConfig.toBuilder().enabled(request.enabled()).build();
        DetectorConfig response;

        if (request.enabled()) {
            // start OpenSearch Detector
            response = createIfNeededAndStartDetector(config);
        } else if (config.wasCreated() && openSearchClient.detectorExists(config.openSearchId())) {
            // stop OpenSearch Detector
            response = stopOpenSearchDetector(config);
        } else {
            // nothing exists in OpenSearch, only store the disabled status
            response = configService.updateCurrentStatus(config, "NOT CREATED", "");
        }

        return response;
    }

    public DetectorConfig updateDetectorStatus(DetectorConfigUpdateRequest request) {

        // Unknown ids fail with IllegalArgumentException before any status change is made.
        final DetectorConfig config = configService.getConfigurationById(request.id()).orElseThrow(() -> {
            final String error = String.format(Locale.ENGLISH, "Anomaly Detector '%s' not found.", request.id());
            return new IllegalArgumentException(error);
        });

        return updateDetectorStatus(config, request);
    }

    /**
     * Sends a request with enabled=true through updateDetectorStatus, so starting always takes the
     * find-or-create path.
     */
    public DetectorConfig startDetector(DetectorConfig config) {
        final DetectorConfig enabled = config.toBuilder().enabled(true).build();
        final DetectorConfigUpdateRequest request = DetectorConfigUpdateRequest.Builder.builder()
                .enabled(enabled.enabled())
                .id(config.id())
                .build();

        return updateDetectorStatus(enabled, request);
    }

    /**
     * Unlike createIfNeededAndStartDetector, this never looks up an existing detector by name. It
     * always creates a new one.
     */
    private DetectorConfig createAndStartDetector(AnomalyDetector detector, DetectorConfig config) {
        final DetectorConfig updatedConfig = createDetector(config, detector);
        return startOpenSearchDetector(updatedConfig);
    }

    /**
     * Validates the definition and rejects any name that is already stored, with no id exception
     * as in an update, then saves it. OpenSearch is not contacted, so the detector exists remotely
     * only after a later start.
     */
    public DetectorDefinition createDetectorDefinition(DetectorDefinition definition) {
        // check for required or correctly formatted fields
        validateDetectorCreateUpdate(definition);

        // do NOT allow createDetectorDefinition with an existing name
        configService.getConfigurationByName(definition.name()).ifPresent(config -> {
            final String error = String.format(Locale.ENGLISH, "Detector with name '%s' already exists. Detector names must be unique", definition.name());
            throw new IllegalArgumentException(error);
        });

        // just saving the configuration without trying to create or start in OpenSearch
        final DetectorConfig savedConfig = configService.saveDetectorConfiguration(definition);

        return DetectorMappingService.mapConfigToDefinition(savedConfig);
    }

    /**
     * Throws on the first rule that fails, checked in this order: category fields, detector
     * interval, window delay, shingle size, then features.
     */
    private void validateDetectorCreateUpdate(DetectorDefinition definition) throws IllegalArgumentException {
        final List<String> categoryFields = definition.categoryField();
        assertValidCategoryFields(categoryFields);

        // validate detector and shingle interval fields
        if (definition.detectorIntervalMinutes() < 1) {
            throw new IllegalArgumentException("The Detector Interval cannot be less than 1 minute.");
        }
        if (definition.windowDelayMinutes() < 1) {
            throw new IllegalArgumentException("The Window Delay cannot be less than 1 minute.");
        }
        // The range is inclusive: 1 and 60 pass, while 0 and 61 fail.
        if (definition.shingleSize() < 1 || definition.shingleSize() > 60) {
            throw new IllegalArgumentException("The Shingle Size must be a value between 1 and 60.");
        }

        // validate feature fields and operations
        if (definition.featureFields().isEmpty()) {
            throw new IllegalArgumentException("A Feature is required.");
        }

        // Every feature needs a name, a field and an operation. StringUtils.isEmpty rejects only
        // null or zero-length strings, so a whitespace-only value passes here, unlike the isBlank
        // check used for category fields.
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

    /**
     * Duplicates are checked before blanks, so two empty entries are reported as duplicates. Each
     * copy of a repeated value is kept in the message, so ["ip","user","ip"] yields "Duplicate
     * Category Fields found: ip,ip".
     */
    private static void assertValidCategoryFields(List<String> categoryFields) {
        // no duplicate category fields should exist
        final String dups = categoryFields.stream()
                .filter(e -> Collections.frequency(categoryFields, e) > 1)
                .collect(Collectors.joining(","));
        if (!dups.isEmpty()) {
            throw new IllegalArgumentException("Duplicate Category Fields found: " + dups);
        }

        // no blank category fields should exist
        final long blanks = categoryFields.stream().filter(StringUtils::isBlank).count();
        if (blanks > 0) {
            throw new IllegalArgumentException("Blank Category Fields found.");
        }
    }

    /**
     * Maps the stored configuration to a detector request and then creates it remotely without
     * starting it.
     */
    public DetectorConfig createDetector(DetectorConfig detectorConfig) {
        final AnomalyDetector detector = mappingService.mapConfigToDetector(detectorConfig);
        return createDetector(detectorConfig, detector);
    }

    /**
     * The remote create comes first, and its returned id is then recorded through
     * updateCreatedStatus. A null result from the config service becomes an IllegalStateException
     * naming the configuration.
     */
    private DetectorConfig createDetector(DetectorConfig detectorConfig, AnomalyDetector detector) {

        // attempt to create the detector in OpenSearch
        final DetectorResponse response = openSearchClient.createAnomalyDetector(detector);
        // detector was successfully created now update detector
        final DetectorConfig updated = configService.updateCreatedStatus(detectorConfig, response.id());

        if (updated == null) {
            final String error = String.format(Locale.ENGLISH, "Unable to update configuration status for '%s'", detectorConfig.name());
            throw new IllegalStateException(error);
        }

        return updated;
    }

    private DetectorConfig createIfNeededAndStartDetector(DetectorConfig config) {

        final DetectorConfig latestConfig = getOrCreateDetector(config);
        return startOpenSearchDetector(latestConfig);
    }

    /**
     * A detector found in OpenSearch by the configuration's name is reused. Its id is written to
     * storage and set on the returned copy, so the start that follows targets that id. When no
     * detector is found, a new one is created.
     */
    private DetectorConfig getOrCreateDetector(DetectorConfig config) {
        DetectorConfig latestConfig;
        final Optional<SearchHit> optHit = openSearchClient.findDetectorByName(config.name());

        if (optHit.isPresent()) {
            // detector already exists just make sure the stored configuration has the correct openSearchId value
            final String detectorId = optHit.get().id();
            configService.updateOpenSearchId(config, detectorId);
            latestConfig = config.toBuilder().openSearchId(detectorId).build();
        } else {
            // attempt to create the detector in OpenSearch
            latestConfig = createDetector(config);
        }
        return latestConfig;
    }

    /**
     * An error in the start response is rethrown with its reason. Otherwise the state read from
     * the detector profile is stored with an empty error message.
     */
    private DetectorConfig startOpenSearchDetector(DetectorConfig config) {

        final DetectorStatusResponse statusResponse = openSearchClient.startDetector(config.openSearchId());

        if (statusResponse.error() != null) {
            ApiError.Error error = statusResponse.error();
            throw new IllegalStateException(error.reason());
        }

        String currentState = tryToGetCurrentState(config.openSearchId());

        return configService.updateCurrentStatus(config, currentState, "");
    }

    /**
     * A failure to read the profile is treated as the detector still initializing, and INIT is
     * returned instead of failing the start that has already succeeded.
     */
    private String tryToGetCurrentState(String detectorId) {
        try {
            DetectorProfile profile = openSearchClient.getDetectorProfile(detectorId, false);
            return profile.state();
        } catch (OpenSearchClientException ignore) {
            // profile not available, assume the detector is initializing
            return AnomalyDetectorStatus.INIT.name();
        }
    }

    /**
     * The stop must succeed before the delete is attempted, and the delete must report "deleted".
     * Either failure throws before the status update, so the stored status is left unchanged. On
     * success the same "NOT CREATED" status is stored that updateDetectorStatus uses for detectors
     * that never existed.
     */
    private DetectorConfig stopOpenSearchDetector(DetectorConfig config) {
        final DetectorStatusResponse statusResponse = openSearchClient.stopDetector(config.openSearchId());

        if (statusResponse.error() != null) {
            ApiError.Error error = statusResponse.error();
            LOG.error("Unable to stop detector. {}", error.reason());
            throw new IllegalStateException(error.reason());
        }

        final DeleteDetectorResponse deleteResponse = openSearchClient.deleteDetectorById(config.openSearchId());
        if (!deleteResponse.isDeleted()) {
            LOG.error("Unable to stop detector");
            throw new IllegalStateException("Unable to stop detector");
        }

        return configService.updateCurrentStatus(config, "NOT CREATED", "");
    }
}
