/*
 * Describes a stored data lake backend as a Mongo entity with an id, title, description and one
 * polymorphic settings object, and Jackson deserializes it through the Builder. prepareForUpdate
 * runs on the stored config with the incoming one: it keeps the incoming id, title and description
 * and lets the stored settings' subtype merge the new settings.
 */
package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.validation.constraints.NotBlank;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Data Lake backend configuration.
 * <p>
 * An example of a configuration stored in the database:
 * <pre>{@code
 * {
 *   "_id": "664db2cf5d5fcc3bbae85668",
 *   "title": "test",
 *   "description": "Minio test receiver",
 *   "settings": {
 *     "type": "s3-1",
 *     "bucket": "graylog",
 *     "aws_region": "us-east-1",
 *     "endpoint_uri": "http://localhost:9000",
 *     "aws_access_key_id": "graylog",
 *     "aws_secret_access_key": {
 *       "is_set": true,
 *       "is_deleted": false,
 *       "keep_value": false,
 *       "has_password": true
 *     },
 *     "aws_assume_role_arn": "arn:aws:::",
 *     "output_path": "mys3bucket/path/to/directory"
 *   }
 * }
 * }</pre>
 */
@JsonAutoDetect
@JsonDeserialize(builder = DataLakeBackendConfig.Builder.class)
@AutoValue
public abstract class DataLakeBackendConfig implements MongoEntity {

    private static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_SETTINGS = "settings";

    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    /**
     * NotBlank applies only when bean validation runs; the Builder itself accepts any string.
     */
    @NotBlank
    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_SETTINGS)
    public abstract DataLakeBackendSettingsDTO settings();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    /**
     * The receiver must be the stored config. Its settings type decides the merge, so an Azure
     * stored config keeps its account key when the incoming key asks to keep the value, and it
     * throws IllegalArgumentException when the incoming settings are a different subtype.
     */
    public DataLakeBackendConfig prepareForUpdate(final DataLakeBackendConfig newConfig) {
        final DataLakeBackendSettingsDTO updatedSettings = settings().prepareForUpdate(newConfig.settings());
        return newConfig.toBuilder()
                .settings(updatedSettings)
                .build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Setting description to an empty string lets JSON without a description field still
            // build, because description is not nullable.
            return new AutoValue_DataLakeBackendConfig.Builder()
                    .description("");
        }

        @ObjectId
        @Id
        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_SETTINGS)
        public abstract Builder settings(DataLakeBackendSettingsDTO settings);

        public abstract DataLakeBackendConfig build();
    }
}
