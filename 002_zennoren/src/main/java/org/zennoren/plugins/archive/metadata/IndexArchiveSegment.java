/*
 * Describes one archive segment file: its path, stored and raw size, compression type and
 * checksum. When written to JSON, the public checksum() is skipped, and the private
 * _wrappedChecksum getter flattens the checksum's own properties into the segment object. On read,
 * create takes the flat "checksum" and "checksum_type" strings and rebuilds the Checksum with
 * Checksum.of.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressionType;

@AutoValue
@JsonAutoDetect
public abstract class IndexArchiveSegment {
    @JsonProperty("path")
    public abstract String path();

    @JsonProperty("size")
    public abstract long size();

    /**
     * Size before compression. It is -1 for segments converted from V1 metadata, which did not
     * record it.
     */
    @JsonProperty("raw_size")
    public abstract long rawSize();

    @JsonProperty("compression_type")
    public abstract CompressionType compressionType();

    @JsonIgnore
    public abstract Checksum checksum();

    @JsonUnwrapped
    private Checksum _wrappedChecksum() {
        return checksum();
    }

    @JsonCreator
    public static IndexArchiveSegment create(@JsonProperty("path") String path,
                                             @JsonProperty("size") long size,
                                             @JsonProperty("raw_size") long rawSize,
                                             @JsonProperty("compression_type") CompressionType compressionType,
                                             @JsonProperty("checksum") String checksum,
                                             @JsonProperty("checksum_type") String checksumType) {
        return builder()
                .path(path)
                .size(size)
                .rawSize(rawSize)
                .compressionType(compressionType)
                .checksum(Checksum.of(checksum, checksumType))
                .build();
    }

    /**
     * build() throws unless all five properties have been set, because none of them is nullable or
     * has a default.
     */
    public static Builder builder() {
        return new AutoValue_IndexArchiveSegment.Builder();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder path(String path);

        public abstract Builder size(long size);

        public abstract Builder rawSize(long rawSize);

        public abstract Builder compressionType(CompressionType compressionType);

        public abstract Builder checksum(Checksum checksum);

        public abstract IndexArchiveSegment build();
    }
}
