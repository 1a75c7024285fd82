/*
 * Exposes exactly one fixed Data Lake backend, built once from static system configuration, that
 * cannot be changed at runtime. When the backend is enabled, the constructor reads the system
 * config and builds filesystem or S3 settings from it. It then checks access to the backend and
 * that this cluster holds it, and wraps the settings in a backend config with a fixed id. Finally
 * it builds the DataLakeConfig, whose active backend is that id, or null when the backend is
 * disabled. The read methods answer only for that single backend, and every write or delete method
 * throws UnsupportedOperationException.
 */
package org.zennoren.plugins.datalake;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.datalake.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datalake.backend.DataLakeBackendSettingsDTO;
import org.zennoren.plugins.datalake.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datalake.backend.S3BackendSettingsDTO;
import org.zennoren.plugins.datalake.backendaccess.BackendAccessException;
import org.zennoren.plugins.datalake.backendaccess.BackendAccessValidator;
import org.zennoren.plugins.datalake.backendaccess.BackendAccessValidatorFactory;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.utilities.StringUtils;

/**
 * Data Lake Backend service specific for Graylog Cloud.
 * <p>
 * On cloud is not possible to change the configured backend at runtime. The cloud backend is configured
 * via static properties and not by updating entities in mongo.
 * <p>
 * This class will be instantiated with the cloud specific backend.
 */
@Singleton
public class DataLakeCloudBackendService implements DataLakeBackendService {

    /**
     * The id of the Cloud backend.
     */
    public static final String CLOUD_BACKEND_OBJECT_ID = "6777db8705c00ee78c5d80c9";

    /**
     * Fixed title of the single backend; findBackendByTitle matches only this exact string.
     */
    private static final String CLOUD_BACKEND_TITLE = "Cloud backend";

    private static final String NOT_SUPPORTED_ON_CLOUD_MSG = "Not supported on cloud";

    /**
     * Null when the backend is disabled; every read method below checks isEnabled first, so this
     * is never dereferenced in that state.
     */
    private final DataLakeBackendConfig cloudBackendConfig;
    private final DataLakeConfig dataLakeConfig;
    private final BackendAccessValidatorFactory backendAccessValidatorFactory;
    private final EncryptedValueService encryptedValueService;
    private final ClusterConfigService clusterConfigService;
    /**
     * Read once at construction and never changed afterwards, so enablement is fixed for the life
     * of the instance.
     */
    private final boolean isEnabled;

    /**
     * When enabled, construction fails if the output path or backend type is blank, the type is
     * unsupported, the S3 bucket is missing, or the backend is unreachable or not held by this
     * cluster, so a misconfigured enabled backend is never exposed.
     */
    @Inject
    public DataLakeCloudBackendService(DataLakeSystemConfig systemConfig,
                                       BackendAccessValidatorFactory backendAccessValidatorFactory,
                                       EncryptedValueService encryptedValueService,
                                       ClusterConfigService clusterConfigService) {
        // Both are assigned before createBackendSettingFromConfig and testCloudAccessToBackend
        // run, because those methods use them.
        this.backendAccessValidatorFactory = backendAccessValidatorFactory;
        this.encryptedValueService = encryptedValueService;

        this.isEnabled = systemConfig.isBackendEnabled();
        // Assigned before the access test, which reads the cluster id through it.
        this.clusterConfigService = clusterConfigService;
        // Stays null when disabled, so the resulting DataLakeConfig names no active backend and
        // isEnabled(config) is false for it.
        String activeBackendId = null;
        if (isEnabled) {
            StringUtils.requireNonBlank(systemConfig.getOutputPath(), "Output path is required");
            final DataLakeBackendSettingsDTO backendSettingFromConfig = createBackendSettingFromConfig(systemConfig);
            // Runs before the backend config is built, so an unreachable backend aborts
            // construction instead of being published.
            testCloudAccessToBackend(backendSettingFromConfig);

            cloudBackendConfig = DataLakeBackendConfig.builder()
                    .id(CLOUD_BACKEND_OBJECT_ID)
                    .title(CLOUD_BACKEND_TITLE)
                    .description("Build in Data Lake backend")
                    .settings(backendSettingFromConfig)
                    .build();
            activeBackendId = cloudBackendConfig.id();
        } else {
            cloudBackendConfig = null;
        }

        // Only the commit interval and retention come from system config; every other tuning value
        // takes the DataLakeConfig defaults through its three-argument constructor.
        this.dataLakeConfig = new DataLakeConfig(
                activeBackendId,
                systemConfig.getIcebergCommitInterval(),
                systemConfig.getRetention());
    }

    /**
     * Tests raw access first, then asserts that the backend is assigned to, or can be claimed by,
     * this cluster id. A BackendAccessException from either step becomes an IllegalStateException
     * carrying its message, while other exceptions pass through unchanged.
     */
    private void testCloudAccessToBackend(DataLakeBackendSettingsDTO backendSettingFromConfig) {
        final BackendAccessValidator validator = backendAccessValidatorFactory.create(backendSettingFromConfig);
        try {
            validator.testAccess();

            final ClusterId clusterId = clusterConfigService.get(ClusterId.class);
            validator.assertAssignmentOrClaimBackend(clusterId);
        } catch (BackendAccessException e) {
            throw new IllegalStateException("Unable to access configured cloud backend for Data Lake: " + " " + e.getMessage());
        }
    }

    /**
     * Chooses the settings type by the configured type string; a blank type fails first with a
     * message naming the config key, and any type other than the two supported names reaches the
     * default branch and throws IllegalArgumentException.
     */
    private DataLakeBackendSettingsDTO createBackendSettingFromConfig(DataLakeSystemConfig systemConfig) {
        StringUtils.requireNonBlank(systemConfig.getBackendType(),
                StringUtils.f("%s: must be configured either to: %s or %s depending on the configured backend", "data_lake_backend_type", "fs-1", "s3-1"));
        return switch (systemConfig.getBackendType()) {
            // The filesystem backend needs only the output path, which the constructor has already
            // checked is non-blank.
            case FSBackendSettingsDTO.TYPE_NAME -> FSBackendSettingsDTO.builder()
                    .outputPath(systemConfig.getOutputPath())
                    .build();
            case S3BackendSettingsDTO.TYPE_NAME -> {
                StringUtils.requireNonBlank(systemConfig.getS3Bucket(),
                        StringUtils.f("%s: must be configured when selecting a s3 backend",
                                "data_lake_s3_bucket"));
                // The secret is encrypted and stored only when an access key ID is set; with a
                // blank key ID the settings carry no secret, even if one is configured.
                EncryptedValue encryptedSecretAccessKey = null;
                if (org.apache.commons.lang3.StringUtils.isNotBlank(systemConfig.getS3AccessKeyId())) {
                    encryptedSecretAccessKey = this.encryptedValueService.encrypt(systemConfig.getS3SecretAccessKey());
                }
                yield S3BackendSettingsDTO.builder()
                        .outputPath(systemConfig.getOutputPath())
                        .bucket(systemConfig.getS3Bucket())
                        .awsRegion(systemConfig.getS3Region())
                        .endpointUri(systemConfig.getS3EndpointUri())
                        .awsAccessKeyId(systemConfig.getS3AccessKeyId())
                        .awsSecretAccessKey(encryptedSecretAccessKey)
                        .awsAssumeRoleArn(systemConfig.getS3AssumeRoleArn())
                        .build();
            }
            default -> throw new IllegalArgumentException("Unsupported backend type: " + systemConfig.getBackendType());
        };
    }

    @Override
    public DataLakeConfig getConfig() {
        return dataLakeConfig;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public boolean isEnabled(DataLakeConfig config) {
        // True only when this service is enabled and the config names the fixed cloud id; when
        // disabled it returns false without reading config.
        return isEnabled && CLOUD_BACKEND_OBJECT_ID.equals(config.activeBackend());
    }

    @Override
    public DataLakeConfig writeConfig(DataLakeConfig config) {
        // Configuration comes only from static properties, so this and the other write paths
        // always throw.
        throw new UnsupportedOperationException(NOT_SUPPORTED_ON_CLOUD_MSG);
    }

    @Override
    public List<DataLakeBackendConfig> allBackends() {
        // Empty when disabled, otherwise exactly the one cloud backend.
        return isEnabled() ? List.of(cloudBackendConfig) : List.of();
    }

    @Override
    public DataLakeBackendConfig saveBackend(DataLakeBackendConfig newConfig) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_ON_CLOUD_MSG);
    }

    @Override
    public Optional<DataLakeBackendConfig> getBackend(String backendId) {
        // When enabled, backendId must be non-null because equals is called on it; when disabled
        // the check short-circuits, and any id, even null, yields empty.
        if (isEnabled() && backendId.equals(cloudBackendConfig.id())) {
            return Optional.of(cloudBackendConfig);
        }
        return Optional.empty();
    }

    @Override
    public Optional<DataLakeBackendConfig> findBackendByTitle(String title) {
        // Case-sensitive exact match against the fixed title.
        if (isEnabled() && CLOUD_BACKEND_TITLE.equals(title)) {
            return Optional.of(cloudBackendConfig);
        }
        return Optional.empty();
    }

    @Override
    public Optional<DataLakeBackendConfig> deleteBackend(String backendId) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_ON_CLOUD_MSG);
    }
}
