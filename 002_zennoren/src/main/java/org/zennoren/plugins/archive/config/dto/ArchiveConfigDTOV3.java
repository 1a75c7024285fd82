/*
 * Holds the version 3 archive settings as an immutable value, adding a compression type and a set
 * of excluded stream names and renaming the histogram bucket key. Jackson picks it for a "v" of
 * "3", begins with create(), sends each key to its builder setter, and ends with build(). Excluded
 * streams are collected through an internal set builder instead of a plain setter, so they
 * accumulate rather than replace.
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
@JsonDeserialize(builder = ArchiveConfigDTOV3.Builder.class)
public abstract class ArchiveConfigDTOV3 extends ArchiveConfigDTO {
    private static final String FIELD_ARCHIVE_PATH = "archive_path";
    private static final String FIELD_MAX_SEGMENT_SIZE = "max_segment_size";
    private static final String FIELD_SEGMENT_FILENAME_PREFIX = "segment_filename_prefix";
    private static final String FIELD_SEGMENT_COMPRESSION_TYPE = "segment_compression_type";
    private static final String FIELD_METADATA_FILENAME = "metadata_filename";
    /**
     * Replaces the "source_histogram_bucket_size" key of versions 1 and 2; input that still uses
     * the old key will not fill this field.
     */
    private static final String FIELD_HISTOGRAM_BUCKET_SIZE = "histogram_bucket_size";
    private static final String FIELD_RESTORE_INDEX_BATCH_SIZE = "restore_index_batch_size";
    private static final String FIELD_EXCLUDED_STREAMS = "excluded_streams";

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

    /**
     * Exposed as an ImmutableSet, so readers get a set that cannot be changed and holds no
     * duplicates or null entries.
     */
    @JsonProperty(FIELD_EXCLUDED_STREAMS)
    public abstract ImmutableSet<String> excludedStreams();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ArchiveConfigDTOV3.Builder();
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

        /**
         * Backs the excluded-streams property; when no streams are ever added, the built value
         * holds an empty set rather than failing as a missing property.
         */
        abstract ImmutableSet.Builder<String> excludedStreamsBuilder();

        /**
         * Receives the JSON "excluded_streams" array; each call adds to what earlier calls added,
         * so two calls with {"a"} and {"b"} yield {"a","b"}, and repeats of one name collapse to a
         * single entry.
         */
        @JsonProperty(FIELD_EXCLUDED_STREAMS)
        public Builder addExcludedStreams(Set<String> excludedStreams) {
            this.excludedStreamsBuilder().addAll(excludedStreams);
            return this;
        }

        abstract ArchiveConfigDTOV3 autoBuild();

        /**
         * Stamps "3" into "v" just before validation, overriding the input value so serialization
         * names this subclass.
         */
        public ArchiveConfigDTOV3 build() {
            v("3");
            return autoBuild();
        }
    }
}
