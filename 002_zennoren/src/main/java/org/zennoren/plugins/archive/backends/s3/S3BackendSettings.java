/*
 * Holds S3 archive backend settings in the form used at runtime, with the AWS secret access key as
 * a plain string rather than an encrypted value. Instances are immutable AutoValue objects built
 * through the nested builder, which Jackson also uses and which matches the JSON keys held in the
 * FIELD_ constants. They can also come from Converter, which copies a stored
 * S3BackendSettingsDTOV1 field by field and decrypts its secret with the injected
 * EncryptedValueService.
 */
package org.zennoren.plugins.archive.backends.s3;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;

@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_S3BackendSettings.Builder.class)
@AutoValue
public abstract class S3BackendSettings {
    public static final String FIELD_BUCKET = "bucket";
    private static final String FIELD_AWS_REGION = "aws_region";
    private static final String FIELD_AWS_ACCESS_KEY_ID = "aws_access_key_id";
    private static final String FIELD_AWS_SECRET_ACCESS_KEY = "aws_secret_access_key";
    private static final String FIELD_AWS_ASSUME_ROLE_ARN = "aws_assume_role_arn";
    private static final String FIELD_ENDPOINT_URI = "endpoint_uri";
    public static final String FIELD_OUTPUT_PATH = "output_path";
    public static final String FIELD_SPOOL_DIRECTORY = "spool_directory";

    /**
     * bucket, outputPath and spoolDirectory are required properties, so AutoValue's build() throws
     * IllegalStateException if any of them was never set on the builder.
     */
    @JsonProperty(FIELD_BUCKET)
    public abstract String bucket();

    @JsonProperty(FIELD_AWS_REGION)
    public abstract Optional<String> awsRegion();

    @JsonProperty(FIELD_AWS_ACCESS_KEY_ID)
    public abstract Optional<String> awsAccessKeyId();

    @JsonProperty(FIELD_AWS_SECRET_ACCESS_KEY)
    public abstract Optional<String> awsSecretAccessKey();

    @JsonProperty(FIELD_AWS_ASSUME_ROLE_ARN)
    public abstract Optional<String> awsAssumeRoleArn();

    @JsonProperty(FIELD_ENDPOINT_URI)
    public abstract Optional<URI> endpointUri();

    @JsonProperty(FIELD_OUTPUT_PATH)
    public abstract String outputPath();

    @JsonProperty(FIELD_SPOOL_DIRECTORY)
    public abstract String spoolDirectory();

    public static Builder builder() {
        return new AutoValue_S3BackendSettings.Builder();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_BUCKET)
        public abstract Builder bucket(String bucket);

        /**
         * Each nullable setter here feeds an Optional property, and AutoValue turns a null
         * argument into Optional.empty(). That lets Converter pass orElse(null) results straight
         * through while an absent value stays absent.
         */
        @JsonProperty(FIELD_AWS_REGION)
        public abstract Builder awsRegion(@Nullable String region);

        @JsonProperty(FIELD_AWS_ACCESS_KEY_ID)
        public abstract Builder awsAccessKeyId(@Nullable String key);

        @JsonProperty(FIELD_AWS_SECRET_ACCESS_KEY)
        public abstract Builder awsSecretAccessKey(@Nullable String secret);

        @JsonProperty(FIELD_AWS_ASSUME_ROLE_ARN)
        public abstract Builder awsAssumeRoleArn(@Nullable String arn);

        @JsonProperty(FIELD_ENDPOINT_URI)
        public abstract Builder endpointUri(@Nullable URI uri);

        @JsonProperty(FIELD_OUTPUT_PATH)
        public abstract Builder outputPath(String path);

        @JsonProperty(FIELD_SPOOL_DIRECTORY)
        public abstract Builder spoolDirectory(String spoolDir);

        public abstract S3BackendSettings build();
    }

    /**
     * Turns persisted backend DTOs into runtime settings, and supports only the version-1 S3 DTO.
     */
    public static class Converter {
        private final EncryptedValueService encryptedValueService;

        @Inject
        public Converter(EncryptedValueService encryptedValueService) {
            this.encryptedValueService = encryptedValueService;
        }

        public S3BackendSettings fromDto(final ArchiveBackendSettingsDTO settings) {
            // The pattern match both checks the type and binds the DTO, so every field below is
            // read from the V1 accessors.
            if (settings instanceof S3BackendSettingsDTOV1 s3BackendSettingsDTOV1) {
                // An absent secret is replaced by an unset EncryptedValue before decryption, so
                // decrypt always receives a non-null argument; its result becomes the plain-text
                // awsSecretAccessKey.
                return S3BackendSettings
                        .builder()
                        .bucket(s3BackendSettingsDTOV1.bucket())
                        .awsRegion(s3BackendSettingsDTOV1.awsRegion().orElse(null))
                        .awsAccessKeyId(s3BackendSettingsDTOV1.awsAccessKeyId().orElse(null))
                        .awsSecretAccessKey(
                                encryptedValueService.decrypt(s3BackendSettingsDTOV1.awsSecretAccessKey().orElse(EncryptedValue.createUnset()))
                        )
                        .awsAssumeRoleArn(s3BackendSettingsDTOV1.awsAssumeRoleArn().orElse(null))
                        .endpointUri(s3BackendSettingsDTOV1.endpointUri().orElse(null))
                        .outputPath(s3BackendSettingsDTOV1.outputPath())
                        .spoolDirectory(s3BackendSettingsDTOV1.spoolDirectory())
                        .build();
            } else {
                // Any other DTO type, such as settings for a different backend, is rejected as a
                // whole rather than partially mapped.
                throw new IllegalArgumentException("Unknown archive backend settings type: " + settings.toString());
            }
        }
    }
}
