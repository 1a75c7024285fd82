/*
 * Holds the S3 settings of a Data Lake backend and turns them into the property map and location
 * URI that Iceberg uses. Jackson builds instances through the Builder: create() starts with an
 * unset secret, and build() sets the type, turns empty strings into absent values and drops an
 * endpoint URI that has no scheme, then hands over to AutoValue. prepareForUpdate merges incoming
 * settings with this stored instance, so that a secret marked keep or delete is resolved before
 * the new settings replace the old.
 */
package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.base.Strings;

import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = S3BackendSettingsDTO.Builder.class)
public abstract class S3BackendSettingsDTO extends DataLakeBackendSettingsDTO {
    /**
     * Discriminator value; build() always writes it into type(), so any type given in JSON is
     * replaced.
     */
    public static final String TYPE_NAME = "s3-1";

    public static final String FIELD_BUCKET = "bucket";
    public static final String FIELD_AWS_REGION = "aws_region";
    public static final String FIELD_AWS_ACCESS_KEY_ID = "aws_access_key_id";
    public static final String FIELD_AWS_SECRET_ACCESS_KEY = "aws_secret_access_key";
    public static final String FIELD_AWS_ASSUME_ROLE_ARN = "aws_assume_role_arn";
    public static final String FIELD_ENDPOINT_URI = "endpoint_uri";

    @Override
    @JsonProperty("type")
    public abstract String type();

    @JsonProperty(FIELD_BUCKET)
    public abstract String bucket();

    @JsonProperty(FIELD_AWS_REGION)
    public abstract Optional<String> awsRegion();

    @JsonProperty(FIELD_ENDPOINT_URI)
    public abstract Optional<URI> endpointUri();

    @JsonProperty(FIELD_AWS_ACCESS_KEY_ID)
    public abstract Optional<String> awsAccessKeyId();

    /**
     * Starts as an unset EncryptedValue from Builder.create(). It becomes empty only when null is
     * passed to the setter, as prepareForUpdate does when this instance holds no secret.
     */
    @JsonProperty(FIELD_AWS_SECRET_ACCESS_KEY)
    public abstract Optional<EncryptedValue> awsSecretAccessKey();

    @JsonProperty(FIELD_AWS_ASSUME_ROLE_ARN)
    public abstract Optional<String> awsAssumeRoleArn();

    @Override
    @JsonProperty("output_path")
    public abstract String outputPath();

    @Override
    public Map<String, String> toIcebergProperties(EncryptedValueService encryptedValueService, String dataDir) {
        final var icebergProperties = new HashMap<String, String>();
        icebergProperties.put("http-client.type", "apache");
        // stage multipart uploads below the data directory
        icebergProperties.put("s3.staging-dir", Path.of(dataDir, "data-lake", "spool").toString());
        // one upload thread per available processor
        icebergProperties.put("s3.multipart.num-threads", String.valueOf(Runtime.getRuntime().availableProcessors()));
        awsRegion().ifPresent(region -> icebergProperties.put("client.region", region));
        // A custom endpoint also turns on path-style access, so requests address
        // endpoint/bucket/key rather than a bucket subdomain.
        endpointUri().ifPresent(uri -> {
            icebergProperties.put("s3.endpoint", uri.toString());
            icebergProperties.put("s3.path-style-access", "true");
        });
        // Credentials are added only as a pair: the key id must be present and the secret must be
        // set, and an absent secret counts as not set. The secret is decrypted here, so the
        // returned map holds it in plain text.
        if (awsAccessKeyId().isPresent() && awsSecretAccessKey().map(EncryptedValue::isSet).orElse(false)) {
            icebergProperties.put("s3.access-key-id", awsAccessKeyId().get());
            icebergProperties.put("s3.secret-access-key", encryptedValueService.decrypt(awsSecretAccessKey().get()));
        }
        return icebergProperties;
    }

    @Override
    public String dataLakeLocation() {
        return StringUtils.stripEnd("s3://%s/%s".formatted(bucket(), outputPath()), "/");
    }

    @Override
    public DataLakeBackendSettingsDTO prepareForUpdate(DataLakeBackendSettingsDTO newConfig) {
        // Only another S3 settings object is accepted; any other subtype reaches the exception
        // below.
        if (newConfig instanceof S3BackendSettingsDTO newS3Settings) {
            return newS3Settings.awsSecretAccessKey()
                    .map(secretAccessKey -> {
                        // A keep marker reuses this instance's stored secret, or clears it when
                        // none is stored. A delete marker stores an unset value. Any other secret,
                        // or none, leaves the new settings unchanged.
                        if (secretAccessKey.isKeepValue()) {
                            return newS3Settings.toBuilder()
                                    .awsSecretAccessKey(awsSecretAccessKey().orElse(null))
                                    .build();
                        } else if (secretAccessKey.isDeleteValue()) {
                            return newS3Settings.toBuilder()
                                    .awsSecretAccessKey(EncryptedValue.createUnset())
                                    .build();
                        }
                        return newS3Settings;
                    }).orElse(newS3Settings);
        }
        throw new IllegalArgumentException("Trying to update S3 Data Lake backend settings with the wrong type");
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_BUCKET)
        public abstract Builder bucket(String bucket);

        @JsonProperty(FIELD_AWS_REGION)
        public abstract Builder awsRegion(@Nullable String region);

        @JsonProperty(FIELD_AWS_ACCESS_KEY_ID)
        public abstract Builder awsAccessKeyId(@Nullable String awsAccessKeyId);

        @JsonProperty(FIELD_AWS_SECRET_ACCESS_KEY)
        public abstract Builder awsSecretAccessKey(@Nullable EncryptedValue awsSecretKey);

        @JsonProperty(FIELD_AWS_ASSUME_ROLE_ARN)
        public abstract Builder awsAssumeRoleArn(@Nullable String awsAssumeRoleArn);

        @JsonProperty(FIELD_ENDPOINT_URI)
        public abstract Builder endpointUri(@Nullable URI endpointUri);

        @JsonProperty("output_path")
        public abstract Builder outputPath(String outputPath);

        public abstract S3BackendSettingsDTO autoBuild();

        public abstract Optional<String> awsRegion();

        public abstract Optional<String> awsAccessKeyId();

        public abstract Optional<String> awsAssumeRoleArn();

        public abstract Optional<URI> endpointUri();

        /**
         * Call this, not autoBuild(), which skips the normalisation; it changes this builder's own
         * fields before building.
         */
        public S3BackendSettingsDTO build() {
            type(TYPE_NAME);
            // Treat empty strings as null
            awsRegion(Strings.emptyToNull(awsRegion().orElse(null)));
            awsAccessKeyId(Strings.emptyToNull(awsAccessKeyId().orElse(null)));
            awsAssumeRoleArn(Strings.emptyToNull(awsAssumeRoleArn().orElse(null)));
            // unset endpointUri if scheme is missing
            if (endpointUri().isPresent() && endpointUri().get().getScheme() == null) {
                endpointUri(null);
            }
            return autoBuild();
        }

        @JsonCreator
        public static Builder create() {
            // The unset default means JSON without the secret field still yields a present
            // EncryptedValue, which toIcebergProperties and prepareForUpdate can inspect.
            return new AutoValue_S3BackendSettingsDTO.Builder()
                    .awsSecretAccessKey(EncryptedValue.createUnset());
        }
    }
}
