/*
 * Immutable, persisted description of one archive backend: an optional database id, a required
 * title, a description and type-specific settings whose type selects the backend factory.
 * AutoValue generates the implementation and its builder; Jackson reads JSON through that
 * generated builder, and the Mongo entity interface rebuilds instances with toBuilder.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.validation.constraints.NotBlank;

import javax.annotation.Nullable;

import org.graylog2.database.BuildableMongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonDeserialize(builder = AutoValue_ArchiveBackendConfig.Builder.class)
@JsonAutoDetect
public abstract class ArchiveBackendConfig implements BuildableMongoEntity<ArchiveBackendConfig, ArchiveBackendConfig.Builder> {

    private static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_SETTINGS = "settings";

    /**
     * Nullable, so a config can be built and passed around before it has an id.
     */
    @Override
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    /**
     * NotBlank takes effect only where bean validation is run; AutoValue itself only rejects a
     * null title.
     */
    @NotBlank
    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_SETTINGS)
    public abstract ArchiveBackendSettingsDTO settings();

    /**
     * Only this factory method defaults the description to an empty string; Jackson instantiates
     * the generated builder directly, so JSON without a description does not get the default.
     * build() still requires title and settings.
     */
    public static Builder builder() {
        return new AutoValue_ArchiveBackendConfig.Builder().description("");
    }

    @Override
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder implements BuildableMongoEntity.Builder<ArchiveBackendConfig, Builder> {
        @Override
        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_SETTINGS)
        public abstract Builder settings(ArchiveBackendSettingsDTO settings);

        @Override
        public abstract ArchiveBackendConfig build();
    }
}
