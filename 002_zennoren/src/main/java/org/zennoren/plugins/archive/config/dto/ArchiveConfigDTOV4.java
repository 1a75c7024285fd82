/*
 * Holds the version 4 archive settings: everything from version 3 plus checksum type, backend id,
 * failure threshold, retention time, leader restriction, parallel creation and parallel restore
 * job count. Jackson chooses it when "v" is "4", starts from create(), which presets five of the
 * new values, lets each JSON key overwrite its setter's value, and closes with build(). Keys
 * absent from the input therefore keep the presets, while the remaining fields have no preset in
 * this class. Excluded streams accumulate through a set builder as in version 3.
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
@AutoValue
@JsonDeserialize(builder = ArchiveConfigDTOV4.Builder.class)
public abstract class ArchiveConfigDTOV4 extends ArchiveConfigDTO {
    private static final String FIELD_ARCHIVE_PATH = "archive_path";
    private static final String FIELD_MAX_SEGMENT_SIZE = "max_segment_size";
    private static final String FIELD_SEGMENT_FILENAME_PREFIX = "segment_filename_prefix";
    private static final String FIELD_SEGMENT_COMPRESSION_TYPE = "segment_compression_type";
    private static final String FIELD_METADATA_FILENAME = "metadata_filename";
    private static final String FIELD_HISTOGRAM_BUCKET_SIZE = "histogram_bucket_size";
    private static final String FIELD_RESTORE_INDEX_BATCH_SIZE = "restore_index_batch_size";
    private static final String FIELD_EXCLUDED_STREAMS = "excluded_streams";
    /**
     * Keys from here down are new in version 4; the first two have no preset in create(), whereas
     * the other five are preset there.
     */
    private static final String FIELD_SEGMENT_CHECKSUM_TYPE = "segment_checksum_type";
    private static final String FIELD_BACKEND_ID = "backend_id";
    /**
     * The JSON key carries an "archive_" prefix that the accessor and setter names lack, so trace
     * this key by the constant, not by the method name.
     */
    private static final String FIELD_FAILURE_THRESHOLD = "archive_failure_threshold";
    private static final String FIELD_RETENTION_TIME = "retention_time";
    private static final String FIELD_RESTRICT_TO_LEADER = "restrict_to_leader";
    private static final String FIELD_PARALLELIZE_ARCHIVE_CREATION = "parallelize_archive_creation";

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

    @JsonProperty(FIELD_RESTRICT_TO_LEADER)
    public abstract boolean restrictToLeader();

    @JsonProperty(FIELD_PARALLELIZE_ARCHIVE_CREATION)
    public abstract boolean parallelizeArchiveCreation();

    /**
     * The key is written inline rather than as a constant, so this getter and the builder's
     * parallelRestoreJobs setter must be edited together.
     */
    @JsonProperty("parallel_restore_jobs")
    public abstract int parallelRestoreJobs();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Jackson calls this before any setter, so the presets below act as defaults that input
         * keys override.
         */
        @JsonCreator
        public static Builder create() {
            // Presets: failure threshold 1, retention time 0, leader restriction on, parallel
            // creation off, one restore job; for example input
            // {"v":"4","restrict_to_leader":false} ends with restrictToLeader false and the other
            // four at these values.
            return new AutoValue_ArchiveConfigDTOV4.Builder()
                    .failureThreshold(1)
                    .retentionTime(0)
                    .restrictToLeader(true)
                    .parallelizeArchiveCreation(false)
                    .parallelRestoreJobs(1);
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

        @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
        public abstract Builder histogramBucketSize(long bs);

        @JsonProperty(FIELD_RESTORE_INDEX_BATCH_SIZE)
        public abstract Builder restoreIndexBatchSize(int size);

        @JsonProperty(FIELD_SEGMENT_CHECKSUM_TYPE)
        public abstract Builder segmentChecksumType(String type);

        @JsonProperty(FIELD_BACKEND_ID)
        public abstract Builder backendId(String backendId);

        abstract ImmutableSet.Builder<String> excludedStreamsBuilder();

        /**
         * Merges the given names into the set; a null argument or a null element makes the builder
         * throw, because ImmutableSet refuses nulls.
         */
        @JsonProperty(FIELD_EXCLUDED_STREAMS)
        public Builder addExcludedStreams(Set<String> excludedStreams) {
            this.excludedStreamsBuilder().addAll(excludedStreams);
            return this;
        }

        @JsonProperty(FIELD_FAILURE_THRESHOLD)
        public abstract Builder failureThreshold(int td);

        @JsonProperty(FIELD_RETENTION_TIME)
        public abstract Builder retentionTime(int time);

        @JsonProperty(FIELD_RESTRICT_TO_LEADER)
        public abstract Builder restrictToLeader(boolean restrict);

        @JsonProperty(FIELD_PARALLELIZE_ARCHIVE_CREATION)
        public abstract Builder parallelizeArchiveCreation(boolean parallelize);

        @JsonProperty("parallel_restore_jobs")
        public abstract Builder parallelRestoreJobs(int jobs);

        abstract ArchiveConfigDTOV4 autoBuild();

        /**
         * Fixes "v" at "4" before the required-field check, so the object always serializes back
         * to this subclass.
         */
        public ArchiveConfigDTOV4 build() {
            v("4");
            return autoBuild();
        }
    }
}
