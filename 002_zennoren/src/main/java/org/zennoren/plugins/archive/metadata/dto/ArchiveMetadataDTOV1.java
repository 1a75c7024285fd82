/*
 * Immutable version "1" archive metadata record built by AutoValue and read from JSON through its
 * generated Builder. Jackson calls the builder method whose @JsonProperty name matches each key,
 * then calls build(). The histogram and segment collections come in through add methods that copy
 * into Guava builders, so the finished object holds only immutable collections.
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
@JsonDeserialize(builder = AutoValue_ArchiveMetadataDTOV1.Builder.class)
@JsonTypeName("1")
@AutoValue
public abstract class ArchiveMetadataDTOV1 extends ArchiveMetadataDTO {
    /**
     * Each constant sits on both an accessor and its builder method, so one value sets the key for
     * writing and for reading; changing it means stored documents using the old key no longer fill
     * that property.
     */
    private static final String FIELD_INDEX_NAME = "index_name";
    private static final String FIELD_DOCUMENT_COUNT = "document_count";
    private static final String FIELD_CREATED_AT = "created_at";
    private static final String FIELD_CREATION_DURATION = "creation_duration";
    private static final String FIELD_TIMESTAMP_MIN = "timestamp_min";
    private static final String FIELD_TIMESTAMP_MAX = "timestamp_max";
    private static final String FIELD_ID_MAPPINGS = "id_mappings";
    private static final String FIELD_SOURCE_HISTOGRAM = "source_histogram";
    private static final String FIELD_SEGMENTS = "segments";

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

    @JsonProperty(FIELD_SEGMENTS)
    public abstract ImmutableSet<ArchiveSegmentDTOV1> segments();


    public static Builder builder(){
        return new AutoValue_ArchiveMetadataDTOV1.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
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

        /**
         * Jackson sends "source_histogram" here instead of to a setter, and each inner map is
         * copied with ImmutableMap.copyOf before it is put. Calls append, so the same DateTime
         * arriving in two calls makes build() throw IllegalArgumentException.
         */
        @JsonProperty(FIELD_SOURCE_HISTOGRAM)
        public Builder addSourceHistogram(Map<DateTime, ? extends Map<String, Long>> sourceHistogram){
            for (Map.Entry<DateTime, ? extends Map<String, Long>> entry : sourceHistogram.entrySet()) {
                sourceHistogramBuilder().put(entry.getKey(), ImmutableMap.copyOf(entry.getValue()));
            }
            return this;
        }

        @JsonProperty(FIELD_SEGMENTS)
        public Builder addSegments(Set<ArchiveSegmentDTOV1> value){
            // Repeated calls add to one ImmutableSet.Builder, which keeps a single copy of equal
            // segments without raising an error.
            segmentsBuilder().addAll(value);
            return this;
        }

        /**
         * If no add method runs, these builders give an empty set or map at build(). Every other
         * property must be set or build() throws IllegalStateException, so JSON without, say,
         * "document_count" fails to read.
         */
        abstract ImmutableSet.Builder<ArchiveSegmentDTOV1> segmentsBuilder();
        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder();

        public abstract ArchiveMetadataDTOV1 build();
    }
}
