package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.graylog2.security.encryption.EncryptedValueService;

/**
 * Data Lake backend settings for the Google Cloud Storage v1 portion.
 * <p>
 * An example of a configuration stored in the database:
 * <pre>
 * {
 *   "_id": "692c999e660627187870fba9",
 *   "title": "test",
 *   "description": "Google Cloud Storage",
 *   "settings": {
 *     "type": "gcs-1",
 *     "bucket": "test-bucket",
 *     "output_path": "datalake",
 *     "endpoint_uri": "http://gcs:4443",
 *     "project_id": "test-project"
 *   }
 * }
 * </pre>
 */
@JsonAutoDetect
@JsonDeserialize(builder = GCSBackendSettingsDTO.Builder.class)
@AutoValue
public abstract class GCSBackendSettingsDTO extends DataLakeBackendSettingsDTO {
    public static final String TYPE_NAME = "gcs-1";

    public static final String FIELD_BUCKET = "bucket";
    public static final String FIELD_ENDPOINT_URI = "endpoint_uri";
    public static final String FIELD_PROJECT_ID = "project_id";

    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    @JsonProperty(FIELD_BUCKET)
    public abstract String bucket();

    @JsonProperty(FIELD_OUTPUT_PATH)
    public abstract String outputPath();

    /**
     * The endpoint is empty whenever build() dropped a URI that had no scheme, so a URI present
     * here always has a scheme.
     */
    @JsonProperty(FIELD_ENDPOINT_URI)
    public abstract Optional<URI> endpointUri();

    @JsonProperty(FIELD_PROJECT_ID)
    public abstract Optional<String> projectId();

    @Override
    public Map<String, String> toIcebergProperties(EncryptedValueService encryptedValueService, String dataDir) {
        ImmutableMap.Builder<String, String> propertiesMapBuilder = ImmutableMap.builder();
        endpointUri().ifPresent(uri -> propertiesMapBuilder.put("gcs.service.host", uri.toString()));
        projectId().ifPresent(projectId -> propertiesMapBuilder.put("gcs.project-id", projectId));
        return propertiesMapBuilder.build();
    }

    /**
     * Returns the GCS URI for the configured location, based on the bucket name.
     */
    @Override
    public String dataLakeLocation() {
        return StringUtils.stripEnd("gs://%s/%s".formatted(bucket(), outputPath()), "/");
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_GCSBackendSettingsDTO.Builder();
        }

        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_BUCKET)
        public abstract Builder bucket(String bucket);

        @JsonProperty(FIELD_OUTPUT_PATH)
        public abstract Builder outputPath(String outputPath);

        @JsonProperty(FIELD_ENDPOINT_URI)
        public abstract Builder endpointUri(@Nullable URI endpointUri);

        @JsonProperty(FIELD_PROJECT_ID)
        public abstract Builder projectId(@Nullable String projectId);

        public abstract GCSBackendSettingsDTO autoBuild();
        /**
         * These Builder getters expose the pending optional values, so build() can inspect them
         * before autoBuild.
         */
        public abstract Optional<URI> endpointUri();
        public abstract Optional<String> projectId();

        public GCSBackendSettingsDTO build() {
            // Overwrites any supplied type, so a deserialized or hand-built object always reports
            // "gcs-1".
            type(TYPE_NAME);

            // Remove invalid endpoint_uri URIs, i.e. no scheme
            if (endpointUri().isPresent() && endpointUri().get().getScheme() == null) {
                endpointUri(null);
            }

            // Remove blank project_id strings
            if (projectId().isPresent() && StringUtils.isBlank(projectId().get())) {
                projectId(null);
            }

            // autoBuild still enforces that bucket and outputPath were set; the cleanup above only
            // touches the optional properties.
            return autoBuild();
        }
    }
}
