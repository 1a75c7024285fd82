/*
 * Holds the archive plugin's settings as an immutable AutoValue value that Jackson reads and
 * writes under snake_case keys. Jackson deserializes through the Builder: create() seeds every
 * property except the archive path with a default, each JSON key present then overrides its
 * default, and build() produces the value. The nested Converter maps each of four stored DTO
 * versions onto this type. Fields an older version lacks get fixed values or builder defaults, and
 * the Converter always writes back the fourth version. Excluded stream sets pass through a rewrite
 * that swaps the legacy "default" name for a fixed ID.
 */
package org.zennoren.plugins.archive.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import jakarta.validation.constraints.Min;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.archive.config.dto.ArchiveConfigDTO;
import org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV1;
import org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV2;
import org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV3;
import org.zennoren.plugins.archive.config.dto.ArchiveConfigDTOV4;
import org.zennoren.plugins.archive.dto.VersionedDTOConverter;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressionType;

@JsonAutoDetect
@JsonDeserialize(builder = ArchiveConfig.Builder.class)
@AutoValue
public abstract class ArchiveConfig {
    /**
     * These keys are shared by the accessor and builder annotations, so renaming one changes the
     * stored JSON format for both reading and writing.
     */
    private static final String FIELD_ARCHIVE_PATH = "archive_path";
    private static final String FIELD_MAX_SEGMENT_SIZE = "max_segment_size";
    private static final String FIELD_SEGMENT_FILENAME_PREFIX = "segment_filename_prefix";
    private static final String FIELD_SEGMENT_COMPRESSION_TYPE = "segment_compression_type";
    private static final String FIELD_METADATA_FILENAME = "metadata_filename";
    private static final String FIELD_HISTOGRAM_BUCKET_SIZE = "histogram_bucket_size";
    private static final String FIELD_RESTORE_INDEX_BATCH_SIZE = "restore_index_batch_size";
    private static final String FIELD_EXCLUDED_STREAMS = "excluded_streams";
    private static final String FIELD_SEGMENT_CHECKSUM_TYPE = "segment_checksum_type";
    /**
     * This key carries an archive_ prefix that its accessor name lacks, and stored documents use
     * this spelling, so changing it would stop them from mapping onto failureThreshold.
     */
    private static final String FIELD_FAILURE_THRESHOLD = "archive_failure_threshold";
    private static final String FIELD_RETENTION_TIME = "retention_time";
    private static final String FIELD_RESTRICT_TO_LEADER = "restrict_to_leader";
    private static final String FIELD_PARALLELIZE_ARCHIVE_CREATION = "parallelize_archive_creation";
    public static final String FIELD_PARALLEL_RESTORE_JOBS = "parallel_restore_jobs";

    /**
     * Defaults applied by Builder.create(). This one is 500 megabytes converted to a byte count.
     */
    private static final long DEFAULT_MAX_SEGMENT_SIZE = Size.megabytes(500L).toBytes();
    private static final String DEFAULT_SEGMENT_FILENAME_PREFIX = "archive-segment";
    private static final CompressionType DEFAULT_SEGMENT_COMPRESSION_TYPE = CompressionType.GZIP;
    private static final String DEFAULT_METADATA_FILENAME = "archive-metadata.json";
    /**
     * 24 hours in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    public static final long DEFAULT_HISTOGRAM_BUCKET_SIZE = Duration.hours(24L).toMilliseconds();
    private static final int DEFAULT_RESTORE_INDEX_BATCH_SIZE = 1000;
    private static final Checksum.Type DEFAULT_SEGMENT_CHECKSUM_TYPE = Checksum.Type.CRC32;
    public static final String FIELD_BACKEND_ID = "backend_id";
    public static final int DEFAULT_FAILURE_THRESHOLD = 1;
    /**
     * Sentinel used as the default retentionTime. The provider's default config replaces it with a
     * day count taken from the injected retention duration.
     */
    public static final int RETENTION_TIME_INFINITE = 0;

    /**
     * Required, because create() sets no default for it, so build() fails unless a path was given.
     * Every converter branch and the provider's default config set it.
     */
    @JsonProperty(FIELD_ARCHIVE_PATH)
    @Deprecated
    public abstract String archivePath();

    @JsonProperty(FIELD_MAX_SEGMENT_SIZE)
    public abstract long maxSegmentSize();

    @JsonProperty(FIELD_SEGMENT_FILENAME_PREFIX)
    public abstract String segmentFilenamePrefix();

    @JsonProperty(FIELD_SEGMENT_COMPRESSION_TYPE)
    public abstract CompressionType segmentCompressionType();

    @JsonProperty(FIELD_METADATA_FILENAME)
    public abstract String metadataFilename();

    @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
    public abstract long histogramBucketSize();

    @JsonProperty(FIELD_RESTORE_INDEX_BATCH_SIZE)
    public abstract int restoreIndexBatchSize();

    /**
     * Filled only through addExcludedStreams, so any legacy "default" entry has already been
     * replaced by the time it is stored here.
     */
    @JsonProperty(FIELD_EXCLUDED_STREAMS)
    public abstract ImmutableSet<String> excludedStreams();

    @JsonProperty(FIELD_SEGMENT_CHECKSUM_TYPE)
    public abstract Checksum.Type segmentChecksumType();

    @JsonProperty(FIELD_BACKEND_ID)
    public abstract String backendId();

    @JsonProperty(FIELD_FAILURE_THRESHOLD)
    public abstract int failureThreshold();

    /**
     * Holds a count of days when set by the provider's default config. 0 is
     * RETENTION_TIME_INFINITE, the builder default.
     */
    @JsonProperty(FIELD_RETENTION_TIME)
    public abstract int retentionTime();

    @JsonProperty(FIELD_RESTRICT_TO_LEADER)
    public abstract boolean restrictToLeader();

    @JsonProperty(FIELD_PARALLELIZE_ARCHIVE_CREATION)
    public abstract boolean parallelizeArchiveCreation();

    @JsonProperty(FIELD_PARALLEL_RESTORE_JOBS)
    @Min(value = 1, message = "parallelRestoreJobs must be at least 1")
    public abstract int parallelRestoreJobs();

    /**
     * Returns a builder already holding every default from create(), so callers only set what
     * differs, plus the required archive path.
     */
    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Copies all current values into a new builder, so a few fields of an existing config can be
     * changed without restating the rest.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_ARCHIVE_PATH)
        public abstract Builder archivePath(String archivePath);

        @JsonProperty(FIELD_MAX_SEGMENT_SIZE)
        public abstract Builder maxSegmentSize(long maxSegmentSize);

        @JsonProperty(FIELD_SEGMENT_FILENAME_PREFIX)
        public abstract Builder segmentFilenamePrefix(String segmentFilenamePrefix);

        @JsonProperty(FIELD_SEGMENT_COMPRESSION_TYPE)
        public abstract Builder segmentCompressionType(CompressionType segmentCompressionType);

        @JsonProperty(FIELD_METADATA_FILENAME)
        public abstract Builder metadataFilename(String metadataFilename);

        @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
        public abstract Builder histogramBucketSize(long histogramBucketSize);

        @JsonProperty(FIELD_RESTORE_INDEX_BATCH_SIZE)
        public abstract Builder restoreIndexBatchSize(int restoreIndexBatchSize);

        /**
         * The AutoValue-generated collection builder behind excludedStreams. Its only use is
         * inside addExcludedStreams, so every entry goes through the legacy-name rewrite.
         */
        abstract ImmutableSet.Builder<String> excludedStreamsBuilder();

        /**
         * Adds to the set rather than replacing it, so two calls union both inputs. A null
         * argument throws a NullPointerException at the contains call in
         * convertLegacyDefaultStream.
         */
        @JsonProperty(FIELD_EXCLUDED_STREAMS)
        public Builder addExcludedStreams(Set<String> excludedStreams) {
            excludedStreamsBuilder().addAll(convertLegacyDefaultStream(excludedStreams));
            return this;
        }

        @JsonProperty(FIELD_SEGMENT_CHECKSUM_TYPE)
        public abstract Builder segmentChecksumType(Checksum.Type segmentChecksumType);

        @JsonProperty(FIELD_BACKEND_ID)
        public abstract Builder backendId(String backendId);

        @JsonProperty(FIELD_FAILURE_THRESHOLD)
        public abstract Builder failureThreshold(int failureThreshold);

        @JsonProperty(FIELD_RETENTION_TIME)
        public abstract Builder retentionTime(int retentionTime);

        @JsonProperty(FIELD_RESTRICT_TO_LEADER)
        public abstract Builder restrictToLeader(boolean restrictToLeader);

        @JsonProperty(FIELD_PARALLELIZE_ARCHIVE_CREATION)
        public abstract Builder parallelizeArchiveCreation(boolean parallelizeArchiveCreation);

        @JsonProperty(FIELD_PARALLEL_RESTORE_JOBS)
        public abstract Builder parallelRestoreJobs(int parallelRestoreJobs);

        /**
         * Jackson starts deserialization here, so stored JSON that omits a key keeps the default
         * set below. The checksum default is CRC32 and the backend ID default is an empty string.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ArchiveConfig.Builder()
                    .maxSegmentSize(DEFAULT_MAX_SEGMENT_SIZE)
                    .segmentFilenamePrefix(DEFAULT_SEGMENT_FILENAME_PREFIX)
                    .segmentCompressionType(DEFAULT_SEGMENT_COMPRESSION_TYPE)
                    .metadataFilename(DEFAULT_METADATA_FILENAME)
                    .histogramBucketSize(DEFAULT_HISTOGRAM_BUCKET_SIZE)
                    .restoreIndexBatchSize(DEFAULT_RESTORE_INDEX_BATCH_SIZE)
                    .addExcludedStreams(Collections.emptySet())
                    .segmentChecksumType(DEFAULT_SEGMENT_CHECKSUM_TYPE)
                    .backendId("")
                    .failureThreshold(DEFAULT_FAILURE_THRESHOLD)
                    .retentionTime(RETENTION_TIME_INFINITE)
                    .restrictToLeader(true)
                    .parallelizeArchiveCreation(false)
                    .parallelRestoreJobs(1);
        }

        /**
         * AutoValue's generated build() throws IllegalStateException if a property without a
         * default is still unset, which can only be archivePath.
         */
        public abstract ArchiveConfig build();

        // Replaces the legacy "default" stream name with the default stream's ID
        private Set<String> convertLegacyDefaultStream(Set<String> streamIds) {
            // Input without "default" is returned as the same instance, with no copy.
            if (!streamIds.contains("default")) {
                return streamIds;
            }

            // Appends the replacement ID, then drops "default". Collecting into a set collapses a
            // duplicate if the ID was already listed, e.g. {"default", "a"} becomes {"a", that
            // ID}.
            return Stream.concat(streamIds.stream(), Stream.of("000000000000000000000001"))
                    .filter(streamId -> !"default".equals(streamId))
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Translates between the versioned DTOs kept in storage and this type. It reads any of the
     * four versions but writes only the fourth, so reading a config and writing it back upgrades
     * the stored form.
     */
    public static class Converter implements VersionedDTOConverter<ArchiveConfigDTO, ArchiveConfig> {

        @Override
        public ArchiveConfig fromDto(ArchiveConfigDTO dto) {
            // The DTO's runtime type selects the branch.
            return switch (dto) {
                // V1 has no compression or checksum field, so GZIP and NONE are fixed here, and
                // NONE overrides the builder's CRC32 default. The properties from backendId onward
                // keep their create() defaults, as they do in the V2 and V3 branches.
                case ArchiveConfigDTOV1 dtoV1 -> ArchiveConfig.builder()
                        .archivePath(dtoV1.archivePath())
                        .maxSegmentSize(dtoV1.maxSegmentSize())
                        .segmentFilenamePrefix(dtoV1.segmentFilenamePrefix())
                        .segmentCompressionType(CompressionType.GZIP)
                        .metadataFilename(dtoV1.metadataFilename())
                        .histogramBucketSize(dtoV1.sourceHistogramBucketSize())
                        .restoreIndexBatchSize(dtoV1.restoreIndexBatchSize())
                        .addExcludedStreams(Collections.emptySet())
                        .segmentChecksumType(Checksum.Type.NONE)
                        .build();
                // V2 stores the compression type as a string. valueOf throws
                // IllegalArgumentException if that string names no CompressionType constant.
                case ArchiveConfigDTOV2 dtoV2 -> ArchiveConfig.builder()
                        .archivePath(dtoV2.archivePath())
                        .maxSegmentSize(dtoV2.maxSegmentSize())
                        .segmentFilenamePrefix(dtoV2.segmentFilenamePrefix())
                        .segmentCompressionType(CompressionType.valueOf(dtoV2.segmentCompressionType()))
                        .metadataFilename(dtoV2.metadataFilename())
                        .histogramBucketSize(dtoV2.sourceHistogramBucketSize())
                        .restoreIndexBatchSize(dtoV2.restoreIndexBatchSize())
                        .addExcludedStreams(Collections.emptySet())
                        .segmentChecksumType(Checksum.Type.NONE)
                        .build();
                // V3 is the first version that carries excluded streams, and they go through the
                // "default" rewrite. The checksum type is still forced to NONE.
                case ArchiveConfigDTOV3 dtoV3 -> ArchiveConfig.builder()
                        .archivePath(dtoV3.archivePath())
                        .maxSegmentSize(dtoV3.maxSegmentSize())
                        .segmentFilenamePrefix(dtoV3.segmentFilenamePrefix())
                        .segmentCompressionType(CompressionType.valueOf(dtoV3.segmentCompressionType()))
                        .metadataFilename(dtoV3.metadataFilename())
                        .histogramBucketSize(dtoV3.histogramBucketSize())
                        .restoreIndexBatchSize(dtoV3.restoreIndexBatchSize())
                        .addExcludedStreams(dtoV3.excludedStreams())
                        .segmentChecksumType(Checksum.Type.NONE)
                        .build();
                // V4 maps every property. Both enum strings are parsed with valueOf, so they must
                // match a constant name exactly, including case.
                case ArchiveConfigDTOV4 dtoV4 -> ArchiveConfig.builder()
                        .archivePath(dtoV4.archivePath())
                        .maxSegmentSize(dtoV4.maxSegmentSize())
                        .segmentFilenamePrefix(dtoV4.segmentFilenamePrefix())
                        .segmentCompressionType(CompressionType.valueOf(dtoV4.segmentCompressionType()))
                        .metadataFilename(dtoV4.metadataFilename())
                        .histogramBucketSize(dtoV4.histogramBucketSize())
                        .restoreIndexBatchSize(dtoV4.restoreIndexBatchSize())
                        .addExcludedStreams(dtoV4.excludedStreams())
                        .segmentChecksumType(Checksum.Type.valueOf(dtoV4.segmentChecksumType()))
                        .backendId(dtoV4.backendId())
                        .failureThreshold(dtoV4.failureThreshold())
                        .retentionTime(dtoV4.retentionTime())
                        .restrictToLeader(dtoV4.restrictToLeader())
                        .parallelizeArchiveCreation(dtoV4.parallelizeArchiveCreation())
                        .parallelRestoreJobs(dtoV4.parallelRestoreJobs())
                        .build();
                // Any other ArchiveConfigDTO subtype is rejected rather than mapped.
                default -> throw new IllegalArgumentException("Unknown archive config type: " + dto);
            };
        }

        /**
         * Emits V4 whichever version the config was read from. Enums are written with toString and
         * read back by fromDto with valueOf, so the two must produce the same text.
         */
        @Override
        public ArchiveConfigDTO toDto(ArchiveConfig config) {
            return ArchiveConfigDTOV4.builder()
                    .archivePath(config.archivePath())
                    .maxSegmentSize(config.maxSegmentSize())
                    .segmentFilenamePrefix(config.segmentFilenamePrefix())
                    .segmentCompressionType(config.segmentCompressionType().toString())
                    .metadataFilename(config.metadataFilename())
                    .histogramBucketSize(config.histogramBucketSize())
                    .restoreIndexBatchSize(config.restoreIndexBatchSize())
                    .addExcludedStreams(config.excludedStreams())
                    .segmentChecksumType(config.segmentChecksumType().toString())
                    .backendId(config.backendId())
                    .failureThreshold(config.failureThreshold())
                    .retentionTime(config.retentionTime())
                    .restrictToLeader(config.restrictToLeader())
                    .parallelizeArchiveCreation(config.parallelizeArchiveCreation())
                    .parallelRestoreJobs(config.parallelRestoreJobs())
                    .build();
        }

        /**
         * Reports the common base type rather than one version, matching fromDto, which accepts
         * any ArchiveConfigDTO.
         */
        @Override
        public Class<ArchiveConfigDTO> dtoClass() {
            return ArchiveConfigDTO.class;
        }
    }
}
