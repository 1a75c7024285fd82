/*
 * Describes a data lake backend on the local filesystem. The output path is resolved to an
 * absolute path for the storage location, the usage threshold defaults to 70, and no Iceberg
 * catalog properties are needed. Deserialization and builder construction both pass through
 * build(), which forces the type to "fs-1".
 */
package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.nio.file.Path;
import java.util.Map;

import org.graylog2.security.encryption.EncryptedValueService;

/**
 * Data Lake backend settings for the filesystem v1 portion.
 * <p>
 * An example of a configuration stored in the database:
 * <pre>{@code
 * {
 *   "_id": "6675de81577a5f366893f8c6",
 *   "title": "Main DataNode FS",
 *   "description": "",
 *   "settings": {
 *     "type": "fs-1",
 *     "output_path": "/usr/local/graylog/data/datalake",
 *     "usage_threshold": 70
 *   }
 * }
 * }</pre>
 */
@JsonAutoDetect
@JsonDeserialize(builder = FSBackendSettingsDTO.Builder.class)
@AutoValue
public abstract class FSBackendSettingsDTO extends DataLakeBackendSettingsDTO {
    public static final String TYPE_NAME = "fs-1";

    private static final String FIELD_USAGE_THRESHOLD = "usage_threshold";
    /**
     * create() applies this default, so JSON with no usage_threshold field builds with 70.
     */
    private static final int DEFAULT_USAGE_THRESHOLD = 70;

    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    @JsonProperty(FIELD_OUTPUT_PATH)
    public abstract String outputPath();

    @JsonProperty(FIELD_USAGE_THRESHOLD)
    public abstract int usageThreshold();

    @Override
    public Map<String, String> toIcebergProperties(EncryptedValueService encryptedValueService, String dataDir) {
        // The filesystem backend adds no catalog properties, so both arguments go unused and the
        // result is an empty immutable map.
        return Map.of();
    }

    /**
     * Returns the absolute path for data stored in this data lake backend.
     */
    @Override
    public String dataLakeLocation() {
        // A relative path resolves against the process working directory, so "datalake" with a
        // working directory of /opt/app gives "/opt/app/datalake"; an absolute path is returned
        // unchanged.
        return Path.of(outputPath()).toAbsolutePath().toString();
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_FSBackendSettingsDTO.Builder()
                    .usageThreshold(DEFAULT_USAGE_THRESHOLD);
        }

        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_OUTPUT_PATH)
        public abstract Builder outputPath(String path);

        @JsonProperty(FIELD_USAGE_THRESHOLD)
        public abstract Builder usageThreshold(int usageThreshold);

        public abstract FSBackendSettingsDTO autoBuild();

        /**
         * Setting the type here overwrites whatever type was supplied, so the built object always
         * reports "fs-1". Jackson's default builder method name is build, so deserialized JSON
         * goes through this step too.
         */
        public FSBackendSettingsDTO build() {
            type(TYPE_NAME);
            return autoBuild();
        }
    }
}
