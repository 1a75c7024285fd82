/*
 * Immutable settings value for the file-system archive backend, built through a builder that
 * Jackson also uses for deserialization; it adds no fields beyond those of the shared settings
 * interface.
 */
package org.zennoren.plugins.archive.backends.fs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;

@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_FSBackendSettingsDTOV1.Builder.class)
@AutoValue
public abstract class FSBackendSettingsDTOV1 implements ArchiveBackendSettingsDTO {
    public static final String TYPE_NAME = "fs-1";

    public static Builder builder() {
        return new AutoValue_FSBackendSettingsDTOV1.Builder();
    }
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder implements ArchiveBackendSettingsDTOBuilder<Builder> {
        public abstract FSBackendSettingsDTOV1 autoBuild();
        /**
         * Overwrites any type set earlier with fs-1 before the final build, so an instance built
         * through this method always reports this backend's type name, even after toBuilder.
         */
        public FSBackendSettingsDTOV1 build() {
            type(TYPE_NAME);
            return autoBuild();
        }
    }
}
