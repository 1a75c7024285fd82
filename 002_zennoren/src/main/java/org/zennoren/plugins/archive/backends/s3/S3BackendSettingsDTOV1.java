/*
 * Describes the persisted version-1 form of S3 archive backend settings, in which the secret
 * access key is kept as an EncryptedValue, tagged with type s3-1 among ArchiveBackendSettingsDTO
 * types. Its builder's build() normalizes input and then delegates to the AutoValue-generated
 * autoBuild(). Jackson deserialization reaches the same build(), because that is Jackson's default
 * builder method name. The spool directory, endpoint URI and type come from the implemented field
 * interfaces and their builder counterparts.
 */
package org.zennoren.plugins.archive.backends.s3;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.base.Strings;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.zennoren.plugins.archive.backends.fields.EndpointField;
import org.zennoren.plugins.archive.backends.fields.SpoolDirectoryField;
import org.graylog2.security.encryption.EncryptedValue;

@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_S3BackendSettingsDTOV1.Builder.class)
@AutoValue
public abstract class S3BackendSettingsDTOV1 implements ArchiveBackendSettingsDTO, SpoolDirectoryField, EndpointField {
    /**
     * Forced onto every instance in build(), so any type value a caller set earlier is
     * overwritten.
     */
    public static final String TYPE_NAME = "s3-1";

    public static final String FIELD_BUCKET = "bucket";
    public static final String FIELD_AWS_REGION = "aws_region";
    public static final String FIELD_AWS_ACCESS_KEY_ID = "aws_access_key_id";
    public static final String FIELD_AWS_SECRET_ACCESS_KEY = "aws_secret_access_key";
    public static final String FIELD_AWS_ASSUME_ROLE_ARN = "aws_assume_role_arn";

    @JsonProperty(FIELD_BUCKET)
    public abstract String bucket();

    @JsonProperty(FIELD_AWS_REGION)
    public abstract Optional<String> awsRegion();

    @JsonProperty(FIELD_AWS_ACCESS_KEY_ID)
    public abstract Optional<String> awsAccessKeyId();

    @JsonProperty(FIELD_AWS_SECRET_ACCESS_KEY)
    public abstract Optional<EncryptedValue> awsSecretAccessKey();

    @JsonProperty(FIELD_AWS_ASSUME_ROLE_ARN)
    public abstract Optional<String> awsAssumeRoleArn();

    /**
     * Builders obtained here start with a default spool directory and an unset secret. A DTO
     * without a configured secret therefore still holds a present awsSecretAccessKey, unless a
     * caller later passes null to the setter.
     */
    public static Builder builder() {
        return new AutoValue_S3BackendSettingsDTOV1.Builder()
                .spoolDirectory("/tmp/graylog-archive-spool")
                .awsSecretAccessKey(EncryptedValue.createUnset());
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder
            implements ArchiveBackendSettingsDTO.ArchiveBackendSettingsDTOBuilder<Builder>,
            SpoolDirectoryField.SpoolDirectoryBuilder<Builder>,
            EndpointField.EndpointFieldBuilder<Builder> {
        @JsonProperty(FIELD_BUCKET)
        public abstract Builder bucket(String bucket);

        @JsonProperty(FIELD_AWS_REGION)
        public abstract Builder awsRegion(@Nullable String region);

        @JsonProperty(FIELD_AWS_ACCESS_KEY_ID)
        public abstract Builder awsAccessKeyId(@Nullable String key);

        @JsonProperty(FIELD_AWS_SECRET_ACCESS_KEY)
        public abstract Builder awsSecretAccessKey(@Nullable EncryptedValue secret);

        @JsonProperty(FIELD_AWS_ASSUME_ROLE_ARN)
        public abstract Builder awsAssumeRoleArn(@Nullable String arn);

        /**
         * Generated by AutoValue and skips normalization; build() below calls it only after
         * cleaning the values.
         */
        public abstract S3BackendSettingsDTOV1 autoBuild();

        // Builder getters, used by build() to normalize the values before building
        public abstract Optional<String> awsRegion();

        public abstract Optional<String> awsAccessKeyId();

        public abstract Optional<String> awsAssumeRoleArn();

        public S3BackendSettingsDTOV1 build() {
            // The type is set inside build() so that no caller has to remember it.
            type(TYPE_NAME);

            // Ensure empty optional Strings are null instead
            awsRegion(Strings.emptyToNull(awsRegion().orElse(null)));
            // Strings.emptyToNull turns an empty string into null, and the nullable setter then
            // stores Optional.empty(). For example, an aws_access_key_id submitted as "" ends up
            // absent, which the validator treats as no key given.
            awsAccessKeyId(Strings.emptyToNull(awsAccessKeyId().orElse(null)));
            awsAssumeRoleArn(Strings.emptyToNull(awsAssumeRoleArn().orElse(null)));

            // Ensure an endpoint_uri without a scheme is null
            if (endpointUri().map(URI::getScheme).orElse(null) == null) {
                endpointUri(null);
            }

            return autoBuild();
        }
    }
}
