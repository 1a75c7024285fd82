/*
 * Immutable catalog segment record read and written with snake_case JSON keys. Its builder is the
 * only way to create one in code, and Jackson fills the same builder when reading, calling one
 * setter per key and then build.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * One segment file of a catalog entry: its path relative to the archive directory, its size on
 * disk and uncompressed, the compression and the checksum with its type.
 */
@AutoValue
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AutoValue_SegmentDTO.Builder.class)
public abstract class SegmentDTO {
    /**
     * Private constants that keep each JSON key identical between an accessor and its builder
     * setter.
     */
    private static final String FIELD_PATH = "path";
    private static final String FIELD_SIZE = "size";
    private static final String FIELD_RAW_SIZE = "raw_size";
    private static final String FIELD_COMPRESSION_TYPE = "compression_type";
    private static final String FIELD_CHECKSUM = "checksum";
    private static final String FIELD_CHECKSUM_TYPE = "checksum_type";

    @JsonProperty(FIELD_PATH)
    public abstract String path();

    @JsonProperty(FIELD_SIZE)
    public abstract long size();

    @JsonProperty(FIELD_RAW_SIZE)
    public abstract long rawSize();

    @JsonProperty(FIELD_COMPRESSION_TYPE)
    public abstract String compressionType();

    /**
     * The only property that may be null; equals and hashCode in the implementation treat two
     * nulls as equal.
     */
    @Nullable
    @JsonProperty(FIELD_CHECKSUM)
    public abstract String checksum();

    @JsonProperty(FIELD_CHECKSUM_TYPE)
    public abstract String checksumType();

    /**
     * Returns a fresh builder with nothing set. Every property except checksum must be set before
     * build, or build throws IllegalStateException naming the missing ones.
     */
    public static Builder builder() {
        return new AutoValue_SegmentDTO.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Because the class has ignoreUnknown, JSON keys other than these six are skipped instead
         * of causing a failure.
         */
        @JsonProperty(FIELD_PATH)
        public abstract Builder path(String path);

        @JsonProperty(FIELD_SIZE)
        public abstract Builder size(long size);

        @JsonProperty(FIELD_RAW_SIZE)
        public abstract Builder rawSize(long rawSize);

        @JsonProperty(FIELD_COMPRESSION_TYPE)
        public abstract Builder compressionType(String compressionType);

        @JsonProperty(FIELD_CHECKSUM)
        public abstract Builder checksum(@Nullable String checksum);

        @JsonProperty(FIELD_CHECKSUM_TYPE)
        public abstract Builder checksumType(String checksumType);

        public abstract SegmentDTO build();
    }
}
