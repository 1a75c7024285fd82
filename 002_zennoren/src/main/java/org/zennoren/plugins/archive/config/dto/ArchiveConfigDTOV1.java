/*
 * Holds the version 1 archive settings as an immutable value that Jackson fills through its
 * builder. Deserialization calls create() for an empty builder, feeds each JSON key to the setter
 * with the same @JsonProperty name, then calls build(), which stamps the version and checks that
 * all seven values were supplied. Serialization goes the other way through the annotated
 * accessors, so each key constant has to match on both sides.
 */
package org.zennoren.plugins.archive.config.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = ArchiveConfigDTOV1.Builder.class)
public abstract class ArchiveConfigDTOV1 extends ArchiveConfigDTO {
    private static final String FIELD_ARCHIVE_PATH = "archive_path";
    private static final String FIELD_MAX_SEGMENT_SIZE = "max_segment_size";
    private static final String FIELD_SEGMENT_FILENAME_PREFIX = "segment_filename_prefix";
    private static final String FIELD_METADATA_FILENAME = "metadata_filename";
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
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ArchiveConfigDTOV1.Builder();
        }

        @JsonProperty(FIELD_VERSION)
        public abstract Builder v(String v);

        @JsonProperty(FIELD_ARCHIVE_PATH)
        public abstract Builder archivePath(String path);

        @JsonProperty(FIELD_MAX_SEGMENT_SIZE)
        public abstract Builder maxSegmentSize(long ms);

        @JsonProperty(FIELD_SEGMENT_FILENAME_PREFIX)
        public abstract Builder segmentFilenamePrefix(String prefix);

        @JsonProperty(FIELD_METADATA_FILENAME)
        public abstract Builder metadataFilename(String filename);

        @JsonProperty(FIELD_SOURCE_HISTOGRAM_BUCKET_SIZE)
        public abstract Builder sourceHistogramBucketSize(long bs);

        @JsonProperty(FIELD_RESTORE_INDEX_BATCH_SIZE)
        public abstract Builder restoreIndexBatchSize(int size);

        /**
         * Package-private so outside callers go through build() and cannot skip the version stamp.
         */
        abstract ArchiveConfigDTOV1 autoBuild();

        /**
         * Overwrites any "v" read from JSON with "1", so a version 1 object always serializes with
         * the type id that maps back to this class.
         */
        public ArchiveConfigDTOV1 build() {
            v("1");
            return autoBuild();
        }
    }
}
