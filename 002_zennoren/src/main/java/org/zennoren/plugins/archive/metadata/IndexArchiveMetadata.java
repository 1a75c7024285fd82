/*
 * Holds the metadata of one archived index as an immutable AutoValue object and converts it to and
 * from versioned DTOs. Jackson writes it through the annotated accessors and reads it back through
 * the Builder, which uses the same property names. The nested Converter accepts V1 through V4 DTOs
 * and rejects any other type. It fills fields that an older version lacks with fixed defaults. It
 * always writes a V4 DTO, so reading an old record and writing it again stores it in the newest
 * layout.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.dto.VersionedDTOConverter;
import org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTO;
import org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV1;
import org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV2;
import org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV3;
import org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV4;
import org.zennoren.plugins.archive.metadata.dto.ArchiveSegmentDTOV3;
import org.zennoren.plugins.archive.metadata.dto.IdMappingsDTOV1;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressionType;
import org.joda.time.DateTime;
import org.joda.time.Duration;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = IndexArchiveMetadata.Builder.class)
public abstract class IndexArchiveMetadata {
    /**
     * Each key is used both by an accessor and by the matching builder setter. Renaming a key
     * changes the JSON that is written and also the JSON that is expected on read.
     */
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

    /**
     * For records converted from a V1 DTO this equals indexName, because V1 carries no separate
     * archive id.
     */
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
    public abstract IdMappings idMappings();

    /**
     * Width of the buckets in both histograms. Records converted from V1 to V3 get
     * ArchiveConfig.DEFAULT_HISTOGRAM_BUCKET_SIZE, whatever width was really used when they were
     * written.
     */
    @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
    public abstract long histogramBucketSize();

    /**
     * Keyed by DateTime bucket; each value maps a string key to a count. Both histograms are
     * optional: if nothing is added through the builder, they build as empty maps.
     */
    @JsonProperty(FIELD_SOURCE_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram();

    /**
     * Empty for records converted from V1 or V2 DTOs, which have no stream histogram.
     */
    @JsonProperty(FIELD_STREAM_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram();

    /**
     * Segments are held as a set, so segments that are equal to each other collapse into one
     * entry.
     */
    @JsonProperty(FIELD_SEGMENTS)
    public abstract ImmutableSet<IndexArchiveSegment> segments();

    // note: primaries only
    @JsonProperty(FIELD_INDEX_SIZE)
    public abstract long indexSize();

    /**
     * -1 marks an unknown value. Records converted from V1 to V3 get -1, and so do records whose
     * index statistics could not be read when they were created.
     */
    @JsonProperty(FIELD_INDEX_SHARD_COUNT)
    public abstract long indexShardCount();

    /**
     * Mapping serialized as a JSON string. It is null for records converted from V1 to V3 and when
     * the generator could not fetch or serialize the mapping.
     */
    @Nullable
    @JsonProperty(FIELD_INDEX_MAPPING)
    public abstract String indexMapping();

    @Nullable
    @JsonProperty(FIELD_INDEX_SETTINGS)
    public abstract String indexSettings();

    /**
     * Delegates to Builder.create so that code and Jackson deserialization start from the same
     * kind of fresh builder.
     */
    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    /**
     * The scalar properties have plain setters, but the histograms and segments are filled through
     * add methods that accumulate into Guava builders. Those three therefore default to empty,
     * while every other non-nullable property must be set before build().
     */
    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson calls this no-argument factory to get an empty builder, then applies the
         * annotated setters for each JSON property it finds.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_IndexArchiveMetadata.Builder();
        }

        @JsonProperty(FIELD_ARCHIVE_ID)
        public abstract Builder archiveId(String archiveId);

        @JsonProperty(FIELD_INDEX_NAME)
        public abstract Builder indexName(String indexName);

        @JsonProperty(FIELD_DOCUMENT_COUNT)
        public abstract Builder documentCount(long documentCount);

        @JsonProperty(FIELD_CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(FIELD_CREATION_DURATION)
        public abstract Builder creationDuration(Duration creationDuration);

        @JsonProperty(FIELD_TIMESTAMP_MIN)
        public abstract Builder timestampMin(DateTime timestampMin);

        @JsonProperty(FIELD_TIMESTAMP_MAX)
        public abstract Builder timestampMax(DateTime timestampMax);

        @JsonProperty(FIELD_ID_MAPPINGS)
        public abstract Builder idMappings(IdMappings idMappings);

        @JsonProperty(FIELD_INDEX_SIZE)
        public abstract Builder indexSize(long indexSize);

        @JsonProperty(FIELD_INDEX_SHARD_COUNT)
        public abstract Builder indexShardCount(long indexShardCount);

        /**
         * AutoValue property builder. It is created on first call, and if it is never called the
         * built property is an empty map.
         */
        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder();

        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder();

        abstract ImmutableSet.Builder<IndexArchiveSegment> segmentsBuilder();

        @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
        public abstract Builder histogramBucketSize(long histogramBucketSize);

        /**
         * Adds entries to any already added, so calling it twice accumulates. If the same DateTime
         * key arrives twice, across calls or through toBuilder on a record that already has it,
         * build() fails, because Guava's map builder rejects duplicate keys.
         */
        @JsonProperty(FIELD_SOURCE_HISTOGRAM)
        public Builder addSourceHistogram(Map<DateTime, ? extends Map<String, Long>> sourceHistogram) {
            for (Map.Entry<DateTime, ? extends Map<String, Long>> entry : sourceHistogram.entrySet()) {
                // Copies each inner map into an ImmutableMap to match the property type. The copy
                // throws if the inner map holds a null key or a null count.
                sourceHistogramBuilder().put(entry.getKey(), ImmutableMap.copyOf(entry.getValue()));
            }
            return this;
        }

        @JsonProperty(FIELD_STREAM_HISTOGRAM)
        public Builder addStreamHistogram(Map<DateTime, ? extends Map<String, Long>> streamHistogram) {
            for (Map.Entry<DateTime, ? extends Map<String, Long>> entry : streamHistogram.entrySet()) {
                streamHistogramBuilder().put(entry.getKey(), ImmutableMap.copyOf(entry.getValue()));
            }
            return this;
        }

        /**
         * Accumulates across calls. Guava's set builder drops any segment equal to one already
         * added.
         */
        @JsonProperty(FIELD_SEGMENTS)
        public Builder addSegments(Set<IndexArchiveSegment> segments) {
            segmentsBuilder().addAll(segments);
            return this;
        }

        @JsonProperty(FIELD_INDEX_MAPPING)
        public abstract Builder indexMapping(String indexMapping);

        @JsonProperty(FIELD_INDEX_SETTINGS)
        public abstract Builder indexSettings(String indexSettings);

        /**
         * Throws if any property without a default is missing. A property has a default only if it
         * is one of the two nullable strings or one of the three collections.
         */
        public abstract IndexArchiveMetadata build();
    }

    /**
     * Translates between the stored DTO family and this model for whatever versioned serialization
     * uses VersionedDTOConverter.
     */
    public static class Converter
            implements VersionedDTOConverter<ArchiveMetadataDTO, IndexArchiveMetadata> {
        @Override
        public IndexArchiveMetadata fromDto(ArchiveMetadataDTO dto) {
            // V1 has no archive id, so the index name fills both. Segments have no compression or
            // raw-size data, so GZIP and a raw size of -1 are assumed.
            if (dto instanceof ArchiveMetadataDTOV1 dtoV1) {
                return IndexArchiveMetadata.builder()
                        .archiveId(dtoV1.indexName())
                        .indexName(dtoV1.indexName())
                        .documentCount(dtoV1.documentCount())
                        .createdAt(dtoV1.createdAt())
                        .creationDuration(dtoV1.creationDuration())
                        .timestampMin(dtoV1.timestampMin())
                        .timestampMax(dtoV1.timestampMax())
                        .idMappings(IdMappings.create(dtoV1.idMappings().streamIds(),
                                dtoV1.idMappings().inputIds(), dtoV1.idMappings().nodeIds()))
                        .indexShardCount(-1)
                        .indexSize(-1)
                        .histogramBucketSize(ArchiveConfig.DEFAULT_HISTOGRAM_BUCKET_SIZE)
                        .addSourceHistogram(dtoV1.sourceHistogram())
                        .addStreamHistogram(ImmutableMap.of())
                        .addSegments(dtoV1.segments().stream().map(segmentDto -> IndexArchiveSegment.builder()
                                .path(segmentDto.path())
                                .size(segmentDto.size())
                                .rawSize(-1)
                                .compressionType(CompressionType.GZIP)
                                .checksum(Checksum.nullChecksum())
                                .build()).collect(Collectors.toSet()))
                        .build();
            }

            // V2 adds archiveId, segment rawSize and compression type. The stored compression text
            // is parsed with Enum.valueOf, which throws IllegalArgumentException unless it exactly
            // matches a CompressionType constant name.
            if (dto instanceof ArchiveMetadataDTOV2 dtoV2) {
                return IndexArchiveMetadata.builder()
                        .archiveId(dtoV2.archiveId())
                        .indexName(dtoV2.indexName())
                        .documentCount(dtoV2.documentCount())
                        .createdAt(dtoV2.createdAt())
                        .creationDuration(dtoV2.creationDuration())
                        .timestampMin(dtoV2.timestampMin())
                        .timestampMax(dtoV2.timestampMax())
                        .idMappings(IdMappings.create(dtoV2.idMappings().streamIds(),
                                dtoV2.idMappings().inputIds(), dtoV2.idMappings().nodeIds()))
                        .indexShardCount(-1)
                        .indexSize(-1)
                        .histogramBucketSize(ArchiveConfig.DEFAULT_HISTOGRAM_BUCKET_SIZE)
                        .addSourceHistogram(dtoV2.sourceHistogram())
                        .addStreamHistogram(ImmutableMap.of())
                        .addSegments(dtoV2.segments().stream().map(segmentDto -> IndexArchiveSegment.builder()
                                .path(segmentDto.path())
                                .size(segmentDto.size())
                                .rawSize(segmentDto.rawSize())
                                .compressionType(CompressionType.valueOf(segmentDto.compressionType()))
                                .checksum(Checksum.nullChecksum())
                                .build()).collect(Collectors.toSet()))
                        .build();
            }

            // V3 is handled like V2, except that it carries its own stream histogram instead of an
            // empty one.
            if (dto instanceof ArchiveMetadataDTOV3 dtoV3) {
                return IndexArchiveMetadata.builder()
                        .archiveId(dtoV3.archiveId())
                        .indexName(dtoV3.indexName())
                        .documentCount(dtoV3.documentCount())
                        .createdAt(dtoV3.createdAt())
                        .creationDuration(dtoV3.creationDuration())
                        .timestampMin(dtoV3.timestampMin())
                        .timestampMax(dtoV3.timestampMax())
                        .idMappings(IdMappings.create(dtoV3.idMappings().streamIds(),
                                dtoV3.idMappings().inputIds(), dtoV3.idMappings().nodeIds()))
                        .indexShardCount(-1)
                        .indexSize(-1)
                        .histogramBucketSize(ArchiveConfig.DEFAULT_HISTOGRAM_BUCKET_SIZE)
                        .addSourceHistogram(dtoV3.sourceHistogram())
                        .addStreamHistogram(dtoV3.streamHistogram())
                        .addSegments(dtoV3.segments().stream().map(segmentDto -> IndexArchiveSegment.builder()
                                .path(segmentDto.path())
                                .size(segmentDto.size())
                                .rawSize(segmentDto.rawSize())
                                .compressionType(CompressionType.valueOf(segmentDto.compressionType()))
                                .checksum(Checksum.nullChecksum())
                                .build()).collect(Collectors.toSet()))
                        .build();
            }

            // V4 carries every field, including real shard count, size, bucket size and
            // per-segment checksums. indexMapping and indexSettings may be null and pass through
            // unchanged.
            if (dto instanceof ArchiveMetadataDTOV4 dtoV4) {
                return IndexArchiveMetadata.builder()
                        .archiveId(dtoV4.archiveId())
                        .indexName(dtoV4.indexName())
                        .documentCount(dtoV4.documentCount())
                        .createdAt(dtoV4.createdAt())
                        .creationDuration(dtoV4.creationDuration())
                        .timestampMin(dtoV4.timestampMin())
                        .timestampMax(dtoV4.timestampMax())
                        .idMappings(IdMappings.create(dtoV4.idMappings().streamIds(),
                                dtoV4.idMappings().inputIds(), dtoV4.idMappings().nodeIds()))
                        .indexShardCount(dtoV4.indexShardCount())
                        .indexSize(dtoV4.indexSize())
                        .histogramBucketSize(dtoV4.histogramBucketSize())
                        .addSourceHistogram(dtoV4.sourceHistogram())
                        .addStreamHistogram(dtoV4.streamHistogram())
                        .addSegments(dtoV4.segments().stream().map(segmentDto -> IndexArchiveSegment.builder()
                                .path(segmentDto.path())
                                .size(segmentDto.size())
                                .rawSize(segmentDto.rawSize())
                                .compressionType(CompressionType.valueOf(segmentDto.compressionType()))
                                .checksum(Checksum.of(segmentDto.checksum(), segmentDto.checksumType()))
                                .build()).collect(Collectors.toSet()))
                        .indexMapping(dtoV4.indexMapping())
                        .indexSettings(dtoV4.indexSettings())
                        .build();
            }

            throw new IllegalArgumentException("Unknown archive metadata type: " + dto.toString());
        }

        /**
         * Always produces a V4 DTO, whose segments are ArchiveSegmentDTOV3 entries. Compression
         * and checksum types are written with toString(), and fromDto reads compression back with
         * valueOf. A round trip works only while toString() yields the constant name.
         */
        @Override
        public ArchiveMetadataDTO toDto(IndexArchiveMetadata metadata) {
            return ArchiveMetadataDTOV4.builder()
                    .archiveId(metadata.archiveId())
                    .indexName(metadata.indexName())
                    .documentCount(metadata.documentCount())
                    .createdAt(metadata.createdAt())
                    .creationDuration(metadata.creationDuration())
                    .timestampMin(metadata.timestampMin())
                    .timestampMax(metadata.timestampMax())
                    .idMappings(IdMappingsDTOV1.builder()
                            .addStreamIds(metadata.idMappings().getStreamIds())
                            .addInputIds(metadata.idMappings().getInputIds())
                            .addNodeIds(metadata.idMappings().getNodeIds())
                            .build())
                    .indexShardCount(metadata.indexShardCount())
                    .indexSize(metadata.indexSize())
                    .histogramBucketSize(metadata.histogramBucketSize())
                    .addSourceHistogram(metadata.sourceHistogram())
                    .addStreamHistogram(metadata.streamHistogram())
                    .addSegments(metadata.segments().stream().map(indexArchiveSegment -> ArchiveSegmentDTOV3.builder()
                            .path(indexArchiveSegment.path())
                            .size(indexArchiveSegment.size())
                            .rawSize(indexArchiveSegment.rawSize())
                            .compressionType(indexArchiveSegment.compressionType().toString())
                            .checksum(indexArchiveSegment.checksum().checksum())
                            .checksumType(indexArchiveSegment.checksum().type().toString())
                            .build()).collect(Collectors.toSet()))
                    .indexMapping(metadata.indexMapping())
                    .indexSettings(metadata.indexSettings())
                    .build();
        }

        /**
         * Reports the shared ArchiveMetadataDTO base type, the same type fromDto accepts and toDto
         * returns.
         */
        @Override
        public Class<ArchiveMetadataDTO> dtoClass() {
            return ArchiveMetadataDTO.class;
        }
    }
}
