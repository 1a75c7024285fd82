/*
 * Settings value for the GCS archive backend, combining the shared type and output path with the
 * spool directory and endpoint fields from its mixin interfaces, and adding a required bucket and
 * an optional project id. Instances come from the builder, whose build() fixes the type to gcs-1
 * and normalizes the optional values before autoBuild checks the required ones.
 */
package org.zennoren.plugins.archive.backends.gcs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.zennoren.plugins.archive.backends.fields.EndpointField;
import org.zennoren.plugins.archive.backends.fields.SpoolDirectoryField;

@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_GcsBackendSettingsDTOV1.Builder.class)
@AutoValue
public abstract class GcsBackendSettingsDTOV1 implements ArchiveBackendSettingsDTO, SpoolDirectoryField, EndpointField {

    public static final String TYPE_NAME = "gcs-1";
    public static final String FIELD_BUCKET = "bucket";
    public static final String FIELD_PROJECT_ID = "project_id";

    @JsonProperty(FIELD_PROJECT_ID)
    public abstract Optional<String> projectId();

    @JsonProperty(FIELD_BUCKET)
    public abstract String bucket();

    /**
     * Presets a default spool directory, so a builder started here needs only the output path and
     * bucket before build().
     */
    public static Builder builder() {
        return new AutoValue_GcsBackendSettingsDTOV1.Builder()
                .spoolDirectory("/tmp/graylog-archive-spool");
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder implements ArchiveBackendSettingsDTOBuilder<Builder>, SpoolDirectoryBuilder<Builder>, EndpointFieldBuilder<Builder> {

        @JsonProperty(FIELD_PROJECT_ID)
        public abstract Builder projectId(@Nullable String projectId);

        @JsonProperty(FIELD_BUCKET)
        public abstract Builder bucket(String bucket);

        public abstract Optional<String> projectId();

        public abstract GcsBackendSettingsDTOV1 autoBuild();

        public GcsBackendSettingsDTOV1 build() {
            type(TYPE_NAME);
            // An endpoint whose URI has no scheme, such as a bare host name parsed as a relative
            // URI, is reset to empty; an already empty endpoint maps to null here and stays empty.
            if (endpointUri().map(URI::getScheme).orElse(null) == null) {
                endpointUri(null);
            }

            // A project id made only of whitespace, such as three spaces, is treated as not set.
            if (this.projectId().isPresent() && StringUtils.isBlank(this.projectId().get())) {
                projectId(null);
            }
            return autoBuild();
        }
    }
}
