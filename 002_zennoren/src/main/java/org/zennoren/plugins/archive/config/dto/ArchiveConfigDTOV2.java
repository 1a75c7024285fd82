/*
 * Holds the version 2 archive settings, which are the version 1 fields plus a segment compression
 * type, as an immutable value built through a Jackson-driven builder. Jackson selects this class
 * when the "v" property is "2", starts from create(), applies each JSON key to the matching
 * builder setter and finishes with build(). The accessors carry the same keys back out when the
 * object is written, so each key constant serves both directions.
 */
package org.zennoren.plugins.archive.config.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = ArchiveConfigDTOV2.Builder.class)
public abstract class ArchiveConfigDTOV2 extends ArchiveConfigDTO {
    private static final String FIELD_ARCHIVE_PATH = "archive_path";
    private static final String FIELD_MAX_SEGMENT_SIZE = "max_segment_size";
    private static final String FIELD_SEGMENT_FILENAME_PREFIX = "segment_filename_prefix";
    /**
     * The only key this version adds over version 1; it is read and written as a plain string.
     */
    private static final String FIELD_SEGMENT_COMPRESSION_TYPE = "segment_compression_type";
    private static final String FIELD_METADATA_FILENAME = "metadata_filename";
    /**
     * Still spelled with the "source_" prefix here; version 3 and later read a differently named
     * key, so this value does not carry across versions by name alone.
     */
    private static final String FIELD_SOURCE_HISTOGRAM_BUCKET_SIZE = "source_histogram_bucket_size";
    private static final String FIELD_RESTORE_INDEX_BATCH_SIZE = "restore_index_batch_size";

    @JsonProperty(FIELD_VERSION)
    @Override
    public abstract String v();

    @JsonProperty(FIELD_ARCHIVE_PATH)
    public abstract String archivePath();

    @JsonProperty(FIELD_MAX_SEGMENT_SIZE)
    public abstract long maxSegmentSize();

    @JsonProperty(FIELD_SEGMENT_FILENAME_PREFIX)
    public abstract String segmentFilenamePrefix();

    @JsonProperty(FIELD_SEGMENT_COMPRESSION_TYPE)
    public abstract String segmentCompressionType();

    @JsonProperty(FIELD_METADATA_FILENAME)
    public abstract String metadataFilename();

    @JsonProperty(FIELD_SOURCE_HISTOGRAM_BUCKET_SIZE)
    public abstract long sourceHistogramBucketSize();

    @JsonProperty(FIELD_RESTORE_INDEX_BATCH_SIZE)
    public abstract int restoreIndexBatchSize();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Marked as the creator so Jackson obtains a fresh builder here before applying any
         * property setters.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ArchiveConfigDTOV2.Builder();
        }

        @JsonProperty(FIELD_VERSION)
        public abstract Builder v(String v);

        @JsonProperty(FIELD_ARCHIVE_PATH)
        public abstract Builder archivePath(String path);

        @JsonProperty(FIELD_MAX_SEGMENT_SIZE)
        public abstract Builder maxSegmentSize(long ms);

        @JsonProperty(FIELD_SEGMENT_FILENAME_PREFIX)
        public abstract Builder segmentFilenamePrefix(String prefix);

        @JsonProperty(FIELD_SEGMENT_COMPRESSION_TYPE)
        public abstract Builder segmentCompressionType(String type);

        @JsonProperty(FIELD_METADATA_FILENAME)
        public abstract Builder metadataFilename(String filename);

        @JsonProperty(FIELD_SOURCE_HISTOGRAM_BUCKET_SIZE)
        public abstract Builder sourceHistogramBucketSize(long bs);

        @JsonProperty(FIELD_RESTORE_INDEX_BATCH_SIZE)
        public abstract Builder restoreIndexBatchSize(int size);

        abstract ArchiveConfigDTOV2 autoBuild();

        /**
         * Sets "v" to "2" last, replacing whatever the input held, so a serialized version 2
         * object always names this subclass as its type.
         */
        public ArchiveConfigDTOV2 build() {
            v("2");
            return autoBuild();
        }
    }
}
