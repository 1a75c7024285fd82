/*
 * Describes a version-4 configuration as read from and written to JSON, with each property mapped
 * to a snake_case key through the FIELD_ constants. Jackson deserializes by calling
 * Builder.create() and then the annotated builder setters. Compression and checksum types are
 * plain strings here, whereas ArchiveConfig holds them as CompressionType and Checksum.Type.
 * create() presets failureThreshold to 1, and build() stamps v as "4" before the final
 * required-value check.
 */
package org.zennoren.plugins.archive.config.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

@JsonAutoDetect
@JsonDeserialize(builder = ArchiveConfigDTOV4.Builder.class)
@AutoValue
public abstract class ArchiveConfigDTOV4 extends ArchiveConfigDTO {

    /**
     * The getters and the builder setters share these constants, so serialized output and
     * deserialized input always use the same keys.
     */
    private static final String FIELD_VERSION = "v";
    private static final String FIELD_ARCHIVE_PATH = "archive_path";
    private static final String FIELD_MAX_SEGMENT_SIZE = "max_segment_size";
    private static final String FIELD_SEGMENT_FILENAME_PREFIX = "segment_filename_prefix";
    private static final String FIELD_SEGMENT_COMPRESSION_TYPE = "segment_compression_type";
    private static final String FIELD_METADATA_FILENAME = "metadata_filename";
    private static final String FIELD_HISTOGRAM_BUCKET_SIZE = "histogram_bucket_size";
    private static final String FIELD_RESTORE_INDEX_BATCH_SIZE = "restore_index_batch_size";
    private static final String FIELD_EXCLUDED_STREAMS = "excluded_streams";
    private static final String FIELD_SEGMENT_CHECKSUM_TYPE = "segment_checksum_type";
    private static final String FIELD_BACKEND_ID = "backend_id";
    /**
     * Matches the key ArchiveConfig uses for failureThreshold, including the "archive_" prefix
     * that the other keys lack.
     */
    private static final String FIELD_FAILURE_THRESHOLD = "archive_failure_threshold";

    @JsonProperty(FIELD_VERSION)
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

    @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
    public abstract long histogramBucketSize();

    @JsonProperty(FIELD_RESTORE_INDEX_BATCH_SIZE)
    public abstract int restoreIndexBatchSize();

    @JsonProperty(FIELD_EXCLUDED_STREAMS)
    public abstract ImmutableSet<String> excludedStreams();

    @JsonProperty(FIELD_SEGMENT_CHECKSUM_TYPE)
    public abstract String segmentChecksumType();

    @JsonProperty(FIELD_BACKEND_ID)
    public abstract String backendId();

    @JsonProperty(FIELD_FAILURE_THRESHOLD)
    public abstract int failureThreshold();

    /**
     * Delegates to create(), so callers building by hand get the same failureThreshold default as
     * Jackson does.
     */
    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson starts every deserialization from this factory, so the preset failureThreshold
         * of 1 survives unless the JSON contains archive_failure_threshold.
         */
        @JsonCreator
        public static ArchiveConfigDTOV4.Builder create() {
            return new AutoValue_ArchiveConfigDTOV4.Builder()
                    .failureThreshold(1);
        }

        @JsonProperty(FIELD_VERSION)
        public abstract ArchiveConfigDTOV4.Builder v(String v);

        @JsonProperty(FIELD_ARCHIVE_PATH)
        public abstract ArchiveConfigDTOV4.Builder archivePath(String archivePath);

        @JsonProperty(FIELD_MAX_SEGMENT_SIZE)
        public abstract ArchiveConfigDTOV4.Builder maxSegmentSize(long maxSegmentSize);

        @JsonProperty(FIELD_SEGMENT_FILENAME_PREFIX)
        public abstract ArchiveConfigDTOV4.Builder segmentFilenamePrefix(String segmentFilenamePrefix);

        @JsonProperty(FIELD_SEGMENT_COMPRESSION_TYPE)
        public abstract ArchiveConfigDTOV4.Builder segmentCompressionType(String segmentCompressionType);

        @JsonProperty(FIELD_METADATA_FILENAME)
        public abstract ArchiveConfigDTOV4.Builder metadataFilename(String metadataFilename);

        @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
        public abstract ArchiveConfigDTOV4.Builder histogramBucketSize(long histogramBucketSize);

        @JsonProperty(FIELD_RESTORE_INDEX_BATCH_SIZE)
        public abstract ArchiveConfigDTOV4.Builder restoreIndexBatchSize(int restoreIndexBatchSize);

        @JsonProperty(FIELD_SEGMENT_CHECKSUM_TYPE)
        public abstract ArchiveConfigDTOV4.Builder segmentChecksumType(String segmentChecksumType);

        @JsonProperty(FIELD_BACKEND_ID)
        public abstract ArchiveConfigDTOV4.Builder backendId(String backendId);

        /**
         * Backed by the set builder supplied by the AutoValue implementation. Elements added here
         * are frozen into excludedStreams when autoBuild() runs.
         */
        abstract ImmutableSet.Builder<String> excludedStreamsBuilder();

        /**
         * Jackson routes the excluded_streams array here. Because addAll accumulates into the
         * shared builder, repeated calls union their elements and duplicates collapse into one.
         */
        @JsonProperty(FIELD_EXCLUDED_STREAMS)
        public ArchiveConfigDTOV4.Builder addExcludedStreams(Set<String> excludedStreams) {
            excludedStreamsBuilder().addAll(excludedStreams);
            return this;
        }

        @JsonProperty(FIELD_FAILURE_THRESHOLD)
        public abstract ArchiveConfigDTOV4.Builder failureThreshold(int failureThreshold);

        abstract ArchiveConfigDTOV4 autoBuild();

        /**
         * Overwrites any v set earlier, so input carrying "v": "3" still builds with v equal to
         * "4". autoBuild() then rejects any required property left unset.
         */
        public ArchiveConfigDTOV4 build() {
            v("4");
            return autoBuild();
        }
    }
}
