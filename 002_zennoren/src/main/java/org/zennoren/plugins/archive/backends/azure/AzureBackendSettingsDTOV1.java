/*
 * Declares the Azure archive backend settings as an immutable AutoValue type that Jackson reads
 * through its Builder and writes through its annotated accessors. The account name, account key
 * and container join the spool directory and optional endpoint fields from the shared interfaces.
 * Builder.build finishes an object: it stamps the type name and normalizes the endpoint before
 * autoBuild checks the required fields.
 */
package org.zennoren.plugins.archive.backends.azure;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.net.URI;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.zennoren.plugins.archive.backends.fields.EndpointField;
import org.zennoren.plugins.archive.backends.fields.SpoolDirectoryField;
import org.graylog2.security.encryption.EncryptedValue;

@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = AutoValue_AzureBackendSettingsDTOV1.Builder.class)
public abstract class AzureBackendSettingsDTOV1 implements ArchiveBackendSettingsDTO, SpoolDirectoryField, EndpointField {
    /**
     * Every build() call writes this value into type, so the type cannot be set to anything else
     * through build.
     */
    public static final String TYPE_NAME = "abs-1";
    public static final String FIELD_ACCOUNT_NAME = "account_name";
    public static final String FIELD_ACCOUNT_KEY = "key";
    public static final String FIELD_CONTAINER = "container";
    @JsonProperty(FIELD_ACCOUNT_NAME)
    public abstract String accountName();
    @JsonProperty(FIELD_ACCOUNT_KEY)
    public abstract EncryptedValue accountKey();
    @JsonProperty(FIELD_CONTAINER)
    public abstract String container();
    public abstract Builder toBuilder();
    /**
     * Presets the spool directory to /tmp/graylog-archive-spool; callers may override it before
     * build.
     */
    public static Builder builder() {
        return new AutoValue_AzureBackendSettingsDTOV1.Builder()
                .spoolDirectory("/tmp/graylog-archive-spool");
    }
    @AutoValue.Builder
    public abstract static class Builder implements ArchiveBackendSettingsDTO.ArchiveBackendSettingsDTOBuilder<Builder>,
                                                    SpoolDirectoryField.SpoolDirectoryBuilder<Builder>,
                                                    EndpointField.EndpointFieldBuilder<Builder>
    {
        @JsonProperty(FIELD_ACCOUNT_NAME)
        public abstract Builder accountName(String accountName);
        @JsonProperty(FIELD_ACCOUNT_KEY)
        public abstract Builder accountKey(EncryptedValue accountKey);
        @JsonProperty(FIELD_CONTAINER)
        public abstract Builder container(String container);
        public abstract AzureBackendSettingsDTOV1 autoBuild();
        /**
         * Jackson also calls this method when deserializing, because build is its default builder
         * method name, so JSON input gets the same type stamping and endpoint normalization.
         */
        public AzureBackendSettingsDTOV1 build() {
            type(TYPE_NAME);
            // An endpoint URI without a scheme is treated as not set
            if (endpointUri().map(URI::getScheme).orElse(null) == null) {
                this.endpointUri(null);
            }
            return this.autoBuild();
        }
    }
}
