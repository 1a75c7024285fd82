/*
 * Immutable record of one archive segment that carries a raw size and a compression type name
 * besides the path and size of the first version, written to and read from JSON through the same
 * builder-based Jackson setup.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_ArchiveSegmentDTOV2.Builder.class)
public abstract class ArchiveSegmentDTOV2 {

    @JsonProperty(FIELD_PATH)
    public abstract String path();

    @JsonProperty(FIELD_SIZE)
    public abstract long size();

    @JsonProperty(FIELD_RAW_SIZE)
    public abstract long rawSize();

    @JsonProperty(FIELD_COMPRESSION_TYPE)
    public abstract String compressionType();

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty(FIELD_PATH)
        public abstract Builder path(String path);

        @JsonProperty(FIELD_SIZE)
        public abstract Builder size(long size);

        @JsonProperty(FIELD_RAW_SIZE)
        public abstract Builder rawSize(long size);

        @JsonProperty(FIELD_COMPRESSION_TYPE)
        public abstract Builder compressionType(String compressionType);

        /**
         * The generated build() throws IllegalStateException when any property was never set, so
         * JSON lacking any of the four keys fails to deserialize.
         */
        public abstract ArchiveSegmentDTOV2 build();
    }

    private static final String FIELD_PATH = "path";
    private static final String FIELD_SIZE = "size";
    /**
     * These snake_case keys, not the camelCase accessor names, are what appear in the JSON.
     */
    private static final String FIELD_RAW_SIZE = "raw_size";
    private static final String FIELD_COMPRESSION_TYPE = "compression_type";

    public static Builder builder() {
        return new AutoValue_ArchiveSegmentDTOV2.Builder();
    }
}
