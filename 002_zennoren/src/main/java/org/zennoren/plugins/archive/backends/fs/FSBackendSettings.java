/*
 * Filesystem backend settings with a single required output path, serialized as output_path;
 * Jackson builds instances through the concrete builder. Converter turns a stored settings DTO
 * into these settings, accepting only the V1 DTO and copying its path.
 */
package org.zennoren.plugins.archive.backends.fs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;

@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = AutoValue_FSBackendSettings.Builder.class)
public abstract class FSBackendSettings {

    public static final String FIELD_OUTPUT_PATH = "output_path";

    @JsonProperty(FIELD_OUTPUT_PATH)
    public abstract String outputPath();

    public static Builder builder() {
        return new AutoValue_FSBackendSettings.Builder();
    }

    /**
     * Returns a builder pre-filled with this instance's path, so a changed copy can be built.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty(FIELD_OUTPUT_PATH)
        public abstract Builder outputPath(String outputPath);

        public abstract FSBackendSettings build();
    }

    public static class Converter {

        public FSBackendSettings fromDto(ArchiveBackendSettingsDTO dto) {
            // Only the V1 DTO is mapped, and its type field is not used; only the output path is
            // copied over.
            if (dto instanceof FSBackendSettingsDTOV1 dtoV1) {
                return FSBackendSettings.builder()
                        .outputPath(dtoV1.outputPath())
                        .build();
            }
            // Any other DTO class ends here. A null dto also reaches this line, because instanceof
            // is false for null, and then fails with NullPointerException on toString.
            throw new IllegalArgumentException("Unknown archive backend settings type: " + dto.toString());
        }
    }
}
