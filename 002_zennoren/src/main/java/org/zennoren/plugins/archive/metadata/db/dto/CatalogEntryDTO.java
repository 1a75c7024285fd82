/*
 * Immutable archive record whose JSON property names are also its stored field names, built
 * through a Builder that Jackson also uses when reading stored documents. Reading calls create,
 * then one setter per JSON key, then build. Histograms and segments go through add methods that
 * accumulate into immutable collections. equals and hashCode are replaced so that times compare by
 * instant, and each stays consistent with the other.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.graylog2.database.BuildableMongoEntity;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * One archive in the catalog (collection "archive_catalog"): the archive's metadata as written to
 * the backend, plus the backend id and the stream, source and node names for searching.
 */
@AutoValue
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = CatalogEntryDTO.Builder.class)
public abstract class CatalogEntryDTO implements BuildableMongoEntity<CatalogEntryDTO, CatalogEntryDTO.Builder> {
    /**
     * Package-private constants shared by the accessors and builder setters below as their JSON
     * keys, so each property name is written once.
     */
    static final String FIELD_ID = "id";
    static final String FIELD_ARCHIVE_ID = "archive_id";
    static final String FIELD_INDEX_NAME = "index_name";
    static final String FIELD_DOCUMENT_COUNT = "document_count";
    static final String FIELD_INDEX_SIZE = "index_size";
    static final String FIELD_INDEX_SHARD_COUNT = "index_shard_count";
    static final String FIELD_CREATED_AT = "created_at";
    static final String FIELD_CREATION_DURATION = "creation_duration";
    static final String FIELD_TIMESTAMP_MIN = "timestamp_min";
    static final String FIELD_TIMESTAMP_MAX = "timestamp_max";
    static final String FIELD_ID_MAPPINGS = "id_mappings";
    static final String FIELD_HISTOGRAM_BUCKET_SIZE = "histogram_bucket_size";
    static final String FIELD_SOURCE_HISTOGRAM = "source_histogram";
    static final String FIELD_STREAM_HISTOGRAM = "stream_histogram";
    static final String FIELD_SEGMENTS = "segments";
    static final String FIELD_BACKEND_ID = "backend_id";
    static final String FIELD_STREAM_NAMES = "stream_names";
    static final String FIELD_SOURCE_NAMES = "source_names";
    static final String FIELD_NODE_NAMES = "node_names";

    @Override
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_ARCHIVE_ID)
    public abstract String archiveId();

    @JsonProperty(FIELD_INDEX_NAME)
    public abstract String indexName();

    @JsonProperty(FIELD_DOCUMENT_COUNT)
    public abstract long documentCount();

    @JsonProperty(FIELD_INDEX_SIZE)
    public abstract long indexSize();

    @JsonProperty(FIELD_INDEX_SHARD_COUNT)
    public abstract long indexShardCount();

    @JsonProperty(FIELD_CREATED_AT)
    public abstract DateTime createdAt();

    @JsonProperty(FIELD_CREATION_DURATION)
    public abstract Duration creationDuration();

    @JsonProperty(FIELD_TIMESTAMP_MIN)
    public abstract DateTime timestampMin();

    @JsonProperty(FIELD_TIMESTAMP_MAX)
    public abstract DateTime timestampMax();

    @JsonProperty(FIELD_ID_MAPPINGS)
    public abstract IdMappingsDTO idMappings();

    @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
    public abstract long histogramBucketSize();

    /**
     * Keyed by bucket time; each value maps a source name to its count.
     */
    @JsonProperty(FIELD_SOURCE_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram();

    @JsonProperty(FIELD_STREAM_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram();

    /**
     * An ImmutableSet, so equal segments collapse into one entry and the set compares by content.
     */
    @JsonProperty(FIELD_SEGMENTS)
    public abstract ImmutableSet<SegmentDTO> segments();

    @JsonProperty(FIELD_BACKEND_ID)
    public abstract String backendId();

    @JsonProperty(FIELD_STREAM_NAMES)
    public abstract Set<String> streamNames();

    @JsonProperty(FIELD_SOURCE_NAMES)
    public abstract Set<String> sourceNames();

    @JsonProperty(FIELD_NODE_NAMES)
    public abstract Set<String> nodeNames();

    /**
     * The same entry without its database id, to compare a stored entry with one built from disk.
     */
    public CatalogEntryDTO withoutId() {
        // Round-trips through the builder, leaving this entry unchanged and copying every other
        // property into the new one.
        return toBuilder().id(null).build();
    }

    /**
     * Compares every property; times (including the histogram buckets) by their instant, so an entry
     * read back from the database in another time zone equals the one built from the archive.
     */
    @Override
    public final boolean equals(Object o) {
        // id is compared with Objects.equals because it may be null, so two entries that both lack
        // an id can be equal. For example, createdAt 10:00Z and 12:00+02:00 pass isEqual, though
        // DateTime.equals would reject them. Duration equality compares lengths.
        if (o == this) {
            return true;
        }
        // Uses a pattern variable, so null and objects of other types return false here.
        if (!(o instanceof CatalogEntryDTO that)) {
            return false;
        }
        return Objects.equals(id(), that.id())
                && archiveId().equals(that.archiveId())
                && indexName().equals(that.indexName())
                && documentCount() == that.documentCount()
                && indexSize() == that.indexSize()
                && indexShardCount() == that.indexShardCount()
                && createdAt().isEqual(that.createdAt())
                && creationDuration().equals(that.creationDuration())
                && timestampMin().isEqual(that.timestampMin())
                && timestampMax().isEqual(that.timestampMax())
                && idMappings().equals(that.idMappings())
                && histogramBucketSize() == that.histogramBucketSize()
                && byInstant(sourceHistogram()).equals(byInstant(that.sourceHistogram()))
                && byInstant(streamHistogram()).equals(byInstant(that.streamHistogram()))
                && segments().equals(that.segments())
                && backendId().equals(that.backendId())
                && streamNames().equals(that.streamNames())
                && sourceNames().equals(that.sourceNames())
                && nodeNames().equals(that.nodeNames());
    }

    @Override
    public final int hashCode() {
        // Hashes the same views that equals compares: millis for times and instant-keyed
        // histograms. That way two entries that are equal across time zones share one hash,
        // whereas hashing the DateTime objects would bring their zone in.
        return Objects.hash(id(), archiveId(), indexName(), documentCount(), indexSize(), indexShardCount(),
                createdAt().getMillis(), creationDuration(), timestampMin().getMillis(), timestampMax().getMillis(),
                idMappings(), histogramBucketSize(), byInstant(sourceHistogram()), byInstant(streamHistogram()),
                segments(), backendId(), streamNames(), sourceNames(), nodeNames());
    }

    /**
     * Rekeys a histogram by epoch millis so the zone no longer matters, and keeps the bucket maps
     * as they are. An empty histogram gives an empty map. If two keys in one histogram fall on the
     * same instant, toMap throws IllegalStateException.
     */
    private static Map<Long, ImmutableMap<String, Long>> byInstant(Map<DateTime, ImmutableMap<String, Long>> histogram) {
        return histogram.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getMillis(), Map.Entry::getValue));
    }

    /**
     * Returns the same empty builder Jackson starts from, obtained through create.
     */
    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Returns a builder preset with this entry's values; withoutId uses it.
     */
    @Override
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder implements BuildableMongoEntity.Builder<CatalogEntryDTO, Builder> {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_CatalogEntryDTO.Builder();
        }

        /**
         * Accepts null, which is how withoutId clears the id.
         */
        @Override
        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_ARCHIVE_ID)
        public abstract Builder archiveId(String archiveId);

        @JsonProperty(FIELD_INDEX_NAME)
        public abstract Builder indexName(String indexName);

        @JsonProperty(FIELD_DOCUMENT_COUNT)
        public abstract Builder documentCount(long documentCount);

        @JsonProperty(FIELD_INDEX_SIZE)
        public abstract Builder indexSize(long indexSize);

        @JsonProperty(FIELD_INDEX_SHARD_COUNT)
        public abstract Builder indexShardCount(long indexShardCount);

        @JsonProperty(FIELD_CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(FIELD_CREATION_DURATION)
        public abstract Builder creationDuration(Duration creationDuration);

        @JsonProperty(FIELD_TIMESTAMP_MIN)
        public abstract Builder timestampMin(DateTime timestampMin);

        @JsonProperty(FIELD_TIMESTAMP_MAX)
        public abstract Builder timestampMax(DateTime timestampMax);

        @JsonProperty(FIELD_ID_MAPPINGS)
        public abstract Builder idMappings(IdMappingsDTO idMappings);

        @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
        public abstract Builder histogramBucketSize(long histogramBucketSize);

        /**
         * Backing builders for the immutable collections. Being package-private, they are reached
         * through the add methods below, and those add methods are what Jackson calls for these
         * keys.
         */
        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder();

        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder();

        abstract ImmutableSet.Builder<SegmentDTO> segmentsBuilder();

        @JsonProperty(FIELD_SOURCE_HISTOGRAM)
        public Builder addSourceHistogram(Map<DateTime, ? extends Map<String, Long>> sourceHistogram) {
            for (Map.Entry<DateTime, ? extends Map<String, Long>> entry : sourceHistogram.entrySet()) {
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

        @JsonProperty(FIELD_SEGMENTS)
        public Builder addSegments(Set<SegmentDTO> segments) {
            segmentsBuilder().addAll(segments);
            return this;
        }

        @JsonProperty(FIELD_BACKEND_ID)
        public abstract Builder backendId(String backendId);

        @JsonProperty(FIELD_STREAM_NAMES)
        public abstract Builder streamNames(Set<String> streamNames);

        @JsonProperty(FIELD_SOURCE_NAMES)
        public abstract Builder sourceNames(Set<String> sourceNames);

        @JsonProperty(FIELD_NODE_NAMES)
        public abstract Builder nodeNames(Set<String> nodeNames);

        @Override
        public abstract CatalogEntryDTO build();
    }
}
