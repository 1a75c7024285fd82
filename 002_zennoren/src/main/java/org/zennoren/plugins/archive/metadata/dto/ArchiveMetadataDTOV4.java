/*
 * Version "4" archive metadata record: the "3" fields plus a histogram bucket size, the index size
 * and shard count, optional index mapping and settings strings, and segments typed as
 * ArchiveSegmentDTOV3. AutoValue generates the immutable class and its Builder. Jackson
 * deserializes by calling builder methods that match JSON keys via @JsonProperty, collecting
 * histograms and segments in Guava builders, and then calling build(). The accessors use the same
 * key names, so a written record reads back into this class.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_ArchiveMetadataDTOV4.Builder.class)
@JsonTypeName("4")
@AutoValue
public abstract class ArchiveMetadataDTOV4 extends ArchiveMetadataDTO {
    private static final String FIELD_ARCHIVE_ID = "archive_id";
    private static final String FIELD_INDEX_NAME = "index_name";
    private static final String FIELD_DOCUMENT_COUNT = "document_count";
    private static final String FIELD_CREATED_AT = "created_at";
    private static final String FIELD_CREATION_DURATION = "creation_duration";
    private static final String FIELD_TIMESTAMP_MIN = "timestamp_min";
    private static final String FIELD_TIMESTAMP_MAX = "timestamp_max";
    private static final String FIELD_ID_MAPPINGS = "id_mappings";
    private static final String FIELD_HISTOGRAM_BUCKET_SIZE = "histogram_bucket_size";
    private static final String FIELD_SOURCE_HISTOGRAM = "source_histogram";
    private static final String FIELD_STREAM_HISTOGRAM = "stream_histogram";
    private static final String FIELD_SEGMENTS = "segments";
    private static final String FIELD_INDEX_SIZE = "index_size";
    private static final String FIELD_INDEX_SHARD_COUNT = "index_shard_count";
    private static final String FIELD_INDEX_MAPPING = "index_mapping";
    private static final String FIELD_INDEX_SETTINGS = "index_settings";

    @JsonProperty(FIELD_ARCHIVE_ID)
    public abstract String archiveId();

    @JsonProperty(FIELD_INDEX_NAME)
    public abstract String indexName();

    @JsonProperty(FIELD_DOCUMENT_COUNT)
    public abstract long documentCount();

    @JsonProperty(FIELD_CREATED_AT)
    public abstract DateTime createdAt();

    @JsonProperty(FIELD_CREATION_DURATION)
    public abstract Duration creationDuration();

    @JsonProperty(FIELD_TIMESTAMP_MIN)
    public abstract DateTime timestampMin();

    @JsonProperty(FIELD_TIMESTAMP_MAX)
    public abstract DateTime timestampMax();

    @JsonProperty(FIELD_ID_MAPPINGS)
    public abstract IdMappingsDTOV1 idMappings();

    @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
    public abstract long histogramBucketSize();

    @JsonProperty(FIELD_SOURCE_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram();

    @JsonProperty(FIELD_STREAM_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram();

    @JsonProperty(FIELD_SEGMENTS)
    public abstract ImmutableSet<ArchiveSegmentDTOV3> segments();

    @JsonProperty(FIELD_INDEX_SIZE)
    public abstract long indexSize();

    @JsonProperty(FIELD_INDEX_SHARD_COUNT)
    public abstract long indexShardCount();

    @Nullable
    @JsonProperty(FIELD_INDEX_MAPPING)
    public abstract String indexMapping();

    @Nullable
    @JsonProperty(FIELD_INDEX_SETTINGS)
    public abstract String indexSettings();

    public static Builder builder() {
        return new AutoValue_ArchiveMetadataDTOV4.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_ARCHIVE_ID)
        public abstract Builder archiveId(String value);

        @JsonProperty(FIELD_INDEX_NAME)
        public abstract Builder indexName(String value);

        @JsonProperty(FIELD_DOCUMENT_COUNT)
        public abstract Builder documentCount(long value);

        @JsonProperty(FIELD_INDEX_SIZE)
        public abstract Builder indexSize(long value);

        @JsonProperty(FIELD_INDEX_SHARD_COUNT)
        public abstract Builder indexShardCount(long value);

        @JsonProperty(FIELD_CREATED_AT)
        public abstract Builder createdAt(DateTime value);

        @JsonProperty(FIELD_CREATION_DURATION)
        public abstract Builder creationDuration(Duration value);

        @JsonProperty(FIELD_TIMESTAMP_MIN)
        public abstract Builder timestampMin(DateTime value);

        @JsonProperty(FIELD_TIMESTAMP_MAX)
        public abstract Builder timestampMax(DateTime value);

        @JsonProperty(FIELD_ID_MAPPINGS)
        public abstract Builder idMappings(IdMappingsDTOV1 value);

        @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
        public abstract Builder histogramBucketSize(long histogramBucketSize);

        @JsonProperty(FIELD_SOURCE_HISTOGRAM)
        public Builder addSourceHistogram(Map<DateTime, ? extends Map<String, Long>> sourceHistogram){
            for (Map.Entry<DateTime, ? extends Map<String, Long>> entry : sourceHistogram.entrySet()) {
                sourceHistogramBuilder().put(entry.getKey(), ImmutableMap.copyOf(entry.getValue()));
            }
            return this;
        }

        @JsonProperty(FIELD_STREAM_HISTOGRAM)
        public Builder addStreamHistogram(Map<DateTime, ? extends Map<String, Long>> streamHistogram){
            for (Map.Entry<DateTime, ? extends Map<String, Long>> entry : streamHistogram.entrySet()) {
                streamHistogramBuilder().put(entry.getKey(), ImmutableMap.copyOf(entry.getValue()));
            }
            return this;
        }

        @JsonProperty(FIELD_SEGMENTS)
        public Builder addSegments(Set<ArchiveSegmentDTOV3> value){
            segmentsBuilder().addAll(value);
            return this;
        }

        @JsonProperty(FIELD_INDEX_MAPPING)
        public abstract Builder indexMapping(String indexMapping);

        @JsonProperty(FIELD_INDEX_SETTINGS)
        public abstract Builder indexSettings(String indexSettings);

        abstract ImmutableSet.Builder<ArchiveSegmentDTOV3> segmentsBuilder();
        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder();
        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder();

        public abstract ArchiveMetadataDTOV4 build();
    }
}
