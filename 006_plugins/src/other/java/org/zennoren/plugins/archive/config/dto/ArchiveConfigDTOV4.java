/*
 * Defines an immutable archive settings value that Jackson reads and writes with snake_case JSON
 * keys. Each key is held once in a constant and shared by the accessor and the matching builder
 * setter. Deserialization goes through the nested builder: Jackson obtains it from create(),
 * passes each key to its annotated setter and finishes with build(), which sets v to "4" and then
 * runs the checks in autoBuild(). Serialization reads the annotated accessors. Apart from v,
 * excluded_streams, failureThreshold and retentionTime, every property must be set before build().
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
     * These keys drive both reading and writing through the annotations below, while the concrete
     * class repeats them as string literals on its overrides, so renaming a key here without the
     * matching literal there gives mismatched names.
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
    private static final String FIELD_FAILURE_THRESHOLD = "archive_failure_threshold";
    private static final String FIELD_RETENTION_TIME = "retention_time";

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

    @JsonProperty(FIELD_RETENTION_TIME)
    public abstract int retentionTime();

    /**
     * Goes through create(), so code that builds an instance directly gets the same presets as
     * JSON input.
     */
    public static ArchiveConfigDTOV4.Builder builder() {
        return ArchiveConfigDTOV4.Builder.create();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Jackson uses this as the builder factory. It presets failureThreshold to 1 and
         * retentionTime to 0, so input without archive_failure_threshold or retention_time still
         * passes autoBuild(), and a value present in the input replaces the preset.
         */
        @JsonCreator
        public static ArchiveConfigDTOV4.Builder create() {
            return new AutoValue_ArchiveConfigDTOV4.Builder()
                    .failureThreshold(1)
                    .retentionTime(0);
        }

        @JsonProperty(FIELD_VERSION)
        public abstract ArchiveConfigDTOV4.Builder v(String v);

        @JsonProperty(FIELD_ARCHIVE_PATH)
        public abstract ArchiveConfigDTOV4.Builder archivePath(String archivePath);

        @JsonProperty(FIELD_MAX_SEGMENT_SIZE)
        public abstract ArchiveConfigDTOV4.Builder maxSegmentSize(long maxSegmentSize);

        @JsonProperty(FIELD_SEGMENT_FILENAME_PREFIX)
        public abstract ArchiveConfigDTOV4.Builder segmentFilenamePrefix(String prefix);

        @JsonProperty(FIELD_SEGMENT_COMPRESSION_TYPE)
        public abstract ArchiveConfigDTOV4.Builder segmentCompressionType(String compressionType);

        @JsonProperty(FIELD_METADATA_FILENAME)
        public abstract ArchiveConfigDTOV4.Builder metadataFilename(String metadataFilename);

        @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
        public abstract ArchiveConfigDTOV4.Builder histogramBucketSize(long histogramBucketSize);

        @JsonProperty(FIELD_RESTORE_INDEX_BATCH_SIZE)
        public abstract ArchiveConfigDTOV4.Builder restoreIndexBatchSize(int restoreIndexBatchSize);

        @JsonProperty(FIELD_SEGMENT_CHECKSUM_TYPE)
        public abstract ArchiveConfigDTOV4.Builder segmentChecksumType(String segmentChecksumType);

        @JsonProperty(FIELD_BACKEND_ID)
        public abstract ArchiveConfigDTOV4.Builder backendId(final String backendId);

        /**
         * Package-private and backing addExcludedStreams, so outside callers can only add streams,
         * never replace the collected set.
         */
        abstract ImmutableSet.Builder<String> excludedStreamsBuilder();

        /**
         * Adds to the set rather than replacing it: calls with {a, b} and then {b, c} leave {a, b,
         * c}, because duplicates collapse. A null element makes the set builder throw
         * NullPointerException.
         */
        @JsonProperty(FIELD_EXCLUDED_STREAMS)
        public ArchiveConfigDTOV4.Builder addExcludedStreams(Set<String> excludedStreams) {
            this.excludedStreamsBuilder().addAll(excludedStreams);
            return this;
        }

        @JsonProperty(FIELD_FAILURE_THRESHOLD)
        public abstract ArchiveConfigDTOV4.Builder failureThreshold(int failureThreshold);

        @JsonProperty(FIELD_RETENTION_TIME)
        public abstract ArchiveConfigDTOV4.Builder retentionTime(int retentionTime);

        abstract ArchiveConfigDTOV4 autoBuild();

        /**
         * Sets v to "4" every time before checking, so a v from input or from an earlier v() call
         * is overwritten. Calling autoBuild() alone would leave v unset unless v() had been
         * called.
         */
        public ArchiveConfigDTOV4 build() {
            v("4");
            return autoBuild();
        }
    }
}
