/*
 * Immutable value describing one archive segment in JSON metadata: its path, size, raw size,
 * compression type and checksum. Jackson writes it through the annotated accessors and reads it
 * back through the AutoValue-generated builder, whose setters carry the same JSON names.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.segment.checksum.Checksum;

@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_ArchiveSegmentDTOV3.Builder.class)
@AutoValue
public abstract class ArchiveSegmentDTOV3 {

    /**
     * The accessors and the builder setters share these names, so renaming one changes the JSON
     * format on both the write and the read side.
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
     * Checksum is the only nullable property; AutoValue's build() throws if any other property,
     * including the primitive sizes, was never set.
     */
    @Nullable
    @JsonProperty(FIELD_CHECKSUM)
    public abstract String checksum();

    @JsonProperty(FIELD_CHECKSUM_TYPE)
    public abstract String checksumType();

    public static Builder builder() {
        return new AutoValue_ArchiveSegmentDTOV3.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty(FIELD_PATH)
        public abstract Builder path(String path);

        @JsonProperty(FIELD_SIZE)
        public abstract Builder size(long size);

        @JsonProperty(FIELD_RAW_SIZE)
        public abstract Builder rawSize(long size);

        @JsonProperty(FIELD_COMPRESSION_TYPE)
        public abstract Builder compressionType(String compressionType);

        @JsonProperty(FIELD_CHECKSUM)
        public abstract Builder checksum(@Nullable String checksum);

        @JsonProperty(FIELD_CHECKSUM_TYPE)
        public abstract Builder checksumType(String checksumType);

        /**
         * Fills checksum and checksumType together from one Checksum, storing the type's
         * toString() form as the type name.
         */
        public Builder checksum(Checksum checksum) {
            return checksum(checksum.checksum())
                    .checksumType(checksum.type().toString());
        }

        public abstract ArchiveSegmentDTOV3 build();
    }
}
