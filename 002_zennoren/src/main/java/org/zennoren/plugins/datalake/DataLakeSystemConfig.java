/*
 * Holds the data lake plugin's settings as a PluginConfigBean. JadConfig fills each @Parameter
 * field from the configuration key named by its constant, and the getters hand those values to the
 * rest of the plugin. Duration keys are parsed by JavaDurationConverter, and string keys with
 * StringNotBlankValidator reject a blank value. Fields with an initializer keep it when their key
 * is absent, while the others stay null, so callers of those getters must cope with null.
 */
package org.zennoren.plugins.datalake;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;

import java.net.URI;
import java.time.Duration;

import org.graylog2.configuration.converters.JavaDurationConverter;
import org.graylog2.plugin.PluginConfigBean;

/**
 * The key constants mix public and private visibility. Only the public ones (secret key, commit
 * interval, retention, backend type, bucket, output path) can be named by code outside this class.
 */
public class DataLakeSystemConfig implements PluginConfigBean {

    /**
     * The field bound to this key is s3SecretAccessKey, declared much further down.
     */
    public static final String S3_SECRET_ACCESS_KEY = "data_lake_s3_secret_access_key";

    @Documentation("tbd")
    @Parameter(value = ICEBERG_COMMIT_INTERVAL, converter = JavaDurationConverter.class)
    private Duration icebergCommitInterval = DataLakeConfig.DEFAULT_ICEBERG_COMMIT_INTERVAL;

    /**
     * Declared below the field whose annotation uses it. An annotation argument may name a later
     * constant because it is a compile-time constant.
     */
    public static final String ICEBERG_COMMIT_INTERVAL = "data_lake_iceberg_commit_interval";

    @Documentation("tbd")
    @Parameter(DISABLE_RETENTION_CONFIG_VALIDATION)
    private boolean disableRetentionConfigValidation = false;

    private static final String DISABLE_RETENTION_CONFIG_VALIDATION = "data_lake_disable_retention_config_validation";

    @Documentation("tbd")
    @Parameter(value = RETENTION_INTERVAL, converter = JavaDurationConverter.class)
    private Duration retentionInterval = Duration.ofHours(1);

    private static final String RETENTION_INTERVAL = "data_lake_retention_interval";

    @Documentation("tbd")
    @Parameter(value = RETENTION, converter = JavaDurationConverter.class)
    private Duration retention;

    public static final String RETENTION = "data_lake_retention";

    @Documentation("tbd")
    @Parameter(BACKEND_ENABLED)
    private boolean backendEnabled = false;

    public static final String BACKEND_TYPE = "data_lake_backend_type";

    @Documentation("tbd")
    @Parameter(value = BACKEND_TYPE, validators = StringNotBlankValidator.class)
    private String backendType;

    public static final String S3_BUCKET = "data_lake_s3_bucket";

    @Documentation("tbd")
    @Parameter(value = S3_BUCKET, validators = StringNotBlankValidator.class)
    private String s3Bucket;

    private static final String S3_REGION = "data_lake_s3_region";

    @Documentation("tbd")
    @Parameter(value = S3_REGION, validators = StringNotBlankValidator.class)
    private String s3Region;

    private static final String S3_ENDPOINT_URI = "data_lake_s3_endpoint_uri";

    @Documentation("tbd")
    @Parameter(S3_ENDPOINT_URI)
    private URI s3EndpointUri;

    private static final String S3_ACCESS_KEY_ID = "data_lake_s3_access_key_id";

    @Documentation("tbd")
    @Parameter(value = S3_ACCESS_KEY_ID, validators = StringNotBlankValidator.class)
    private String s3AccessKeyId;

    @Documentation("tbd")
    @Parameter(value = S3_SECRET_ACCESS_KEY, validators = StringNotBlankValidator.class)
    private String s3SecretAccessKey;

    private static final String S3_ASSUME_ROLE_ARN = "data_lake_s3_assume_role_arn";

    @Documentation("tbd")
    @Parameter(value = S3_ASSUME_ROLE_ARN, validators = StringNotBlankValidator.class)
    private String s3AssumeRoleArn;

    public static final String BACKEND_OUTPUT_PATH = "data_lake_backend_output_path";

    private static final String BACKEND_ENABLED = "data_lake_backend_enabled";

    @Documentation("tbd")
    @Parameter(value = BACKEND_OUTPUT_PATH, validators = StringNotBlankValidator.class)
    private String outputPath;

    public Duration getIcebergCommitInterval() {
        return icebergCommitInterval;
    }

    public Duration getRetention() {
        return retention;
    }

    public boolean isDisableRetentionConfigValidation() {
        return disableRetentionConfigValidation;
    }

    public Duration getRetentionInterval() {
        return retentionInterval;
    }

    public String getBackendType() {
        return backendType;
    }

    public String getS3Bucket() {
        return s3Bucket;
    }

    public String getS3Region() {
        return s3Region;
    }

    /**
     * Null when data_lake_s3_endpoint_uri is not configured.
     */
    public URI getS3EndpointUri() {
        return s3EndpointUri;
    }

    public String getS3AccessKeyId() {
        return s3AccessKeyId;
    }

    public String getS3SecretAccessKey() {
        return s3SecretAccessKey;
    }

    public String getS3AssumeRoleArn() {
        return s3AssumeRoleArn;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public boolean isBackendEnabled() {
        return backendEnabled;
    }
}
