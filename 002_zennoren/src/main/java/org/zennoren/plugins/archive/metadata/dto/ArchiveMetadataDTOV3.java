/*
 * Version "3" archive metadata record. It keeps the "2" fields and segment type and adds a
 * stream_histogram laid out like the source histogram. It is an AutoValue value type that Jackson
 * reads through the generated Builder: each JSON key goes to the builder method with the matching
 * @JsonProperty name, both histograms and the segments collect in Guava builders, and build()
 * produces the immutable instance.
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

import org.joda.time.DateTime;
import org.joda.time.Duration;

@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_ArchiveMetadataDTOV3.Builder.class)
@JsonTypeName("3")
@AutoValue
public abstract class ArchiveMetadataDTOV3 extends ArchiveMetadataDTO {
    private static final String FIELD_ARCHIVE_ID = "archive_id";
    private static final String FIELD_INDEX_NAME = "index_name";
    private static final String FIELD_DOCUMENT_COUNT = "document_count";
    private static final String FIELD_CREATED_AT = "created_at";
    private static final String FIELD_CREATION_DURATION = "creation_duration";
    private static final String FIELD_TIMESTAMP_MIN = "timestamp_min";
    private static final String FIELD_TIMESTAMP_MAX = "timestamp_max";
    private static final String FIELD_ID_MAPPINGS = "id_mappings";
    private static final String FIELD_SOURCE_HISTOGRAM = "source_histogram";
    /**
     * The stream histogram has the same layout as source_histogram: a DateTime outer key with an
     * inner map of String to Long.
     */
    private static final String FIELD_STREAM_HISTOGRAM = "stream_histogram";
    private static final String FIELD_SEGMENTS = "segments";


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

    @JsonProperty(FIELD_SOURCE_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram();

    @JsonProperty(FIELD_STREAM_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram();

    @JsonProperty(FIELD_SEGMENTS)
    public abstract ImmutableSet<ArchiveSegmentDTOV2> segments();


    public static Builder builder(){
        return new AutoValue_ArchiveMetadataDTOV3.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_ARCHIVE_ID)
        public abstract Builder archiveId(String value);

        @JsonProperty(FIELD_INDEX_NAME)
        public abstract Builder indexName(String value);

        @JsonProperty(FIELD_DOCUMENT_COUNT)
        public abstract Builder documentCount(long value);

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
        public Builder addSegments(Set<ArchiveSegmentDTOV2> value){
            segmentsBuilder().addAll(value);
            return this;
        }

        /**
         * Histogram and segment properties left unset become empty collections at build(). The
         * scalar properties, including the primitive document_count, have no default, so build()
         * throws IllegalStateException when any is missing.
         */
        abstract ImmutableSet.Builder<ArchiveSegmentDTOV2> segmentsBuilder();
        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder();
        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder();

        public abstract ArchiveMetadataDTOV3 build();
    }
}
