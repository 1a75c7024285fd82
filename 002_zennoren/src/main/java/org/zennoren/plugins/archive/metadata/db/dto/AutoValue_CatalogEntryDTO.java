/*
 * Immutable value class for a catalog entry, together with its builder. Each accessor carries the
 * JSON property name used when the entry is serialised, and the id is mapped to the MongoDB
 * document id. Entries are made through Builder, whose setters reject null for required references
 * and record the four primitive fields in a bitmask. The histogram and segment collections can be
 * filled step by step through lazily created Guava builders. build() gives those collections empty
 * defaults, then checks that every required property was supplied. toBuilder() starts a builder
 * from an existing entry so that a changed copy can be made.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * The constructor is private and only called from Builder.build(), which has already checked the
 * required values, so id is the only field that can be null here.
 */
final class AutoValue_CatalogEntryDTO extends CatalogEntryDTO {

  @Nullable
  private final String id;

  private final String archiveId;

  private final String indexName;

  private final long documentCount;

  private final long indexSize;

  private final long indexShardCount;

  private final DateTime createdAt;

  private final Duration creationDuration;

  private final DateTime timestampMin;

  private final DateTime timestampMax;

  private final IdMappingsDTO idMappings;

  private final long histogramBucketSize;

  /**
   * Each DateTime key maps to per-name counts; after build() this is never null, and it is empty
   * when the builder never filled it.
   */
  private final ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;

  private final ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram;

  private final ImmutableSet<SegmentDTO> segments;

  private final String backendId;

  /**
   * Holds the caller's Set instance as passed in, unlike the histograms and segments, which are
   * immutable Guava collections.
   */
  private final Set<String> streamNames;

  private final Set<String> sourceNames;

  private final Set<String> nodeNames;

  private AutoValue_CatalogEntryDTO(
      @Nullable String id,
      String archiveId,
      String indexName,
      long documentCount,
      long indexSize,
      long indexShardCount,
      DateTime createdAt,
      Duration creationDuration,
      DateTime timestampMin,
      DateTime timestampMax,
      IdMappingsDTO idMappings,
      long histogramBucketSize,
      ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram,
      ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram,
      ImmutableSet<SegmentDTO> segments,
      String backendId,
      Set<String> streamNames,
      Set<String> sourceNames,
      Set<String> nodeNames) {
    this.id = id;
    this.archiveId = archiveId;
    this.indexName = indexName;
    this.documentCount = documentCount;
    this.indexSize = indexSize;
    this.indexShardCount = indexShardCount;
    this.createdAt = createdAt;
    this.creationDuration = creationDuration;
    this.timestampMin = timestampMin;
    this.timestampMax = timestampMax;
    this.idMappings = idMappings;
    this.histogramBucketSize = histogramBucketSize;
    this.sourceHistogram = sourceHistogram;
    this.streamHistogram = streamHistogram;
    this.segments = segments;
    this.backendId = backendId;
    this.streamNames = streamNames;
    this.sourceNames = sourceNames;
    this.nodeNames = nodeNames;
  }

  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("archive_id")
  @Override
  public String archiveId() {
    return archiveId;
  }

  @JsonProperty("index_name")
  @Override
  public String indexName() {
    return indexName;
  }

  @JsonProperty("document_count")
  @Override
  public long documentCount() {
    return documentCount;
  }

  @JsonProperty("index_size")
  @Override
  public long indexSize() {
    return indexSize;
  }

  @JsonProperty("index_shard_count")
  @Override
  public long indexShardCount() {
    return indexShardCount;
  }

  @JsonProperty("created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty("creation_duration")
  @Override
  public Duration creationDuration() {
    return creationDuration;
  }

  @JsonProperty("timestamp_min")
  @Override
  public DateTime timestampMin() {
    return timestampMin;
  }

  @JsonProperty("timestamp_max")
  @Override
  public DateTime timestampMax() {
    return timestampMax;
  }

  @JsonProperty("id_mappings")
  @Override
  public IdMappingsDTO idMappings() {
    return idMappings;
  }

  @JsonProperty("histogram_bucket_size")
  @Override
  public long histogramBucketSize() {
    return histogramBucketSize;
  }

  @JsonProperty("source_histogram")
  @Override
  public ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram() {
    return sourceHistogram;
  }

  @JsonProperty("stream_histogram")
  @Override
  public ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram() {
    return streamHistogram;
  }

  @JsonProperty("segments")
  @Override
  public ImmutableSet<SegmentDTO> segments() {
    return segments;
  }

  @JsonProperty("backend_id")
  @Override
  public String backendId() {
    return backendId;
  }

  @JsonProperty("stream_names")
  @Override
  public Set<String> streamNames() {
    return streamNames;
  }

  @JsonProperty("source_names")
  @Override
  public Set<String> sourceNames() {
    return sourceNames;
  }

  @JsonProperty("node_names")
  @Override
  public Set<String> nodeNames() {
    return nodeNames;
  }

  /**
   * Prints all nineteen properties; histograms and sets use their own toString, so entries with
   * large histograms give long output.
   */
  @Override
  public String toString() {
    return "CatalogEntryDTO{"
        + "id=" + id + ", "
        + "archiveId=" + archiveId + ", "
        + "indexName=" + indexName + ", "
        + "documentCount=" + documentCount + ", "
        + "indexSize=" + indexSize + ", "
        + "indexShardCount=" + indexShardCount + ", "
        + "createdAt=" + createdAt + ", "
        + "creationDuration=" + creationDuration + ", "
        + "timestampMin=" + timestampMin + ", "
        + "timestampMax=" + timestampMax + ", "
        + "idMappings=" + idMappings + ", "
        + "histogramBucketSize=" + histogramBucketSize + ", "
        + "sourceHistogram=" + sourceHistogram + ", "
        + "streamHistogram=" + streamHistogram + ", "
        + "segments=" + segments + ", "
        + "backendId=" + backendId + ", "
        + "streamNames=" + streamNames + ", "
        + "sourceNames=" + sourceNames + ", "
        + "nodeNames=" + nodeNames
        + "}";
  }

  /**
   * Copies every property into a new Builder, so changes made there leave this instance untouched.
   */
  @Override
  public CatalogEntryDTO.Builder toBuilder() {
    return new AutoValue_CatalogEntryDTO.Builder(this);
  }

  /**
   * Mutable collector of property values. Reference properties are checked for null as they are
   * set, while the primitives are tracked in set$0 because their zero default cannot show whether
   * they were set.
   */
  static final class Builder extends CatalogEntryDTO.Builder {
    private String id;
    private @Nullable String archiveId;
    private @Nullable String indexName;
    private long documentCount;
    private long indexSize;
    private long indexShardCount;
    private @Nullable DateTime createdAt;
    private @Nullable Duration creationDuration;
    private @Nullable DateTime timestampMin;
    private @Nullable DateTime timestampMax;
    private @Nullable IdMappingsDTO idMappings;
    private long histogramBucketSize;
    /**
     * At most one of sourceHistogramBuilder and sourceHistogram is in use at a time: the builder
     * accessor moves any existing map into the builder and clears the map.
     */
    private ImmutableMap.@org.jspecify.annotations.Nullable Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder;
    private @Nullable ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;
    private ImmutableMap.@org.jspecify.annotations.Nullable Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder;
    private @Nullable ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram;
    private ImmutableSet.@org.jspecify.annotations.Nullable Builder<SegmentDTO> segmentsBuilder;
    private @Nullable ImmutableSet<SegmentDTO> segments;
    private @Nullable String backendId;
    private @Nullable Set<String> streamNames;
    private @Nullable Set<String> sourceNames;
    private @Nullable Set<String> nodeNames;
    /**
     * Bit flags for the primitive properties: 1 documentCount, 2 indexSize, 4 indexShardCount, 8
     * histogramBucketSize; 15 means all four were set.
     */
    private byte set$0;

    /**
     * Starts empty, so build() fails until every required property is supplied.
     */
    Builder() {
    }

    Builder(CatalogEntryDTO source) {
      this.id = source.id();
      this.archiveId = source.archiveId();
      this.indexName = source.indexName();
      this.documentCount = source.documentCount();
      this.indexSize = source.indexSize();
      this.indexShardCount = source.indexShardCount();
      this.createdAt = source.createdAt();
      this.creationDuration = source.creationDuration();
      this.timestampMin = source.timestampMin();
      this.timestampMax = source.timestampMax();
      this.idMappings = source.idMappings();
      this.histogramBucketSize = source.histogramBucketSize();
      this.sourceHistogram = source.sourceHistogram();
      this.streamHistogram = source.streamHistogram();
      this.segments = source.segments();
      this.backendId = source.backendId();
      this.streamNames = source.streamNames();
      this.sourceNames = source.sourceNames();
      this.nodeNames = source.nodeNames();
      // Every primitive came from an existing entry, so all four flag bits are set at once
      // (1|2|4|8 = 15).
      set$0 = (byte) 15;
    }

    @Override
    public CatalogEntryDTO.Builder id(@Nullable String id) {
      // No null check, because id is optional.
      this.id = id;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder archiveId(String archiveId) {
      // Rejecting null here reports the bad argument at the call site, instead of later as a
      // missing property in build().
      if (archiveId == null) {
        throw new NullPointerException("Null archiveId");
      }
      this.archiveId = archiveId;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder indexName(String indexName) {
      if (indexName == null) {
        throw new NullPointerException("Null indexName");
      }
      this.indexName = indexName;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder documentCount(long documentCount) {
      this.documentCount = documentCount;
      // Marks documentCount as set even when the value is 0, which the field alone could not show.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder indexSize(long indexSize) {
      this.indexSize = indexSize;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder indexShardCount(long indexShardCount) {
      this.indexShardCount = indexShardCount;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder creationDuration(Duration creationDuration) {
      if (creationDuration == null) {
        throw new NullPointerException("Null creationDuration");
      }
      this.creationDuration = creationDuration;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder timestampMin(DateTime timestampMin) {
      if (timestampMin == null) {
        throw new NullPointerException("Null timestampMin");
      }
      this.timestampMin = timestampMin;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder timestampMax(DateTime timestampMax) {
      if (timestampMax == null) {
        throw new NullPointerException("Null timestampMax");
      }
      this.timestampMax = timestampMax;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder idMappings(IdMappingsDTO idMappings) {
      if (idMappings == null) {
        throw new NullPointerException("Null idMappings");
      }
      this.idMappings = idMappings;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder histogramBucketSize(long histogramBucketSize) {
      this.histogramBucketSize = histogramBucketSize;
      set$0 |= (byte) 8;
      return this;
    }

    @Override
    ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder() {
      // Created on the first call and returned again on later calls, so entries can be added
      // across several calls. If a map was present (for example, one copied by toBuilder), its
      // entries are copied in first and the map is cleared, so build() reads only the builder.
      if (sourceHistogramBuilder == null) {
        if (sourceHistogram == null) {
          sourceHistogramBuilder = ImmutableMap.builder();
        } else {
          sourceHistogramBuilder = ImmutableMap.builder();
          sourceHistogramBuilder.putAll(sourceHistogram);
          sourceHistogram = null;
        }
      }
      return sourceHistogramBuilder;
    }

    @Override
    ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder() {
      // Same pattern as sourceHistogramBuilder: entries from an existing map carry over into the
      // new builder.
      if (streamHistogramBuilder == null) {
        if (streamHistogram == null) {
          streamHistogramBuilder = ImmutableMap.builder();
        } else {
          streamHistogramBuilder = ImmutableMap.builder();
          streamHistogramBuilder.putAll(streamHistogram);
          streamHistogram = null;
        }
      }
      return streamHistogramBuilder;
    }

    @Override
    ImmutableSet.Builder<SegmentDTO> segmentsBuilder() {
      // Same lazy pattern for segments; the ImmutableSet builder drops equal segments rather than
      // failing on them.
      if (segmentsBuilder == null) {
        if (segments == null) {
          segmentsBuilder = ImmutableSet.builder();
        } else {
          segmentsBuilder = ImmutableSet.builder();
          segmentsBuilder.addAll(segments);
          segments = null;
        }
      }
      return segmentsBuilder;
    }

    @Override
    public CatalogEntryDTO.Builder backendId(String backendId) {
      if (backendId == null) {
        throw new NullPointerException("Null backendId");
      }
      this.backendId = backendId;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder streamNames(Set<String> streamNames) {
      // The set is stored without copying, so the built entry shares the caller's set instance.
      if (streamNames == null) {
        throw new NullPointerException("Null streamNames");
      }
      this.streamNames = streamNames;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder sourceNames(Set<String> sourceNames) {
      if (sourceNames == null) {
        throw new NullPointerException("Null sourceNames");
      }
      this.sourceNames = sourceNames;
      return this;
    }

    @Override
    public CatalogEntryDTO.Builder nodeNames(Set<String> nodeNames) {
      if (nodeNames == null) {
        throw new NullPointerException("Null nodeNames");
      }
      this.nodeNames = nodeNames;
      return this;
    }

    @Override
    public CatalogEntryDTO build() {
      // A builder takes precedence over a map. buildOrThrow throws IllegalArgumentException if the
      // same DateTime key was put twice. With neither a builder nor a map, the histogram defaults
      // to an empty map, so it is never a required property.
      if (sourceHistogramBuilder != null) {
        sourceHistogram = sourceHistogramBuilder.buildOrThrow();
      } else if (sourceHistogram == null) {
        sourceHistogram = ImmutableMap.of();
      }
      if (streamHistogramBuilder != null) {
        streamHistogram = streamHistogramBuilder.buildOrThrow();
      } else if (streamHistogram == null) {
        streamHistogram = ImmutableMap.of();
      }
      if (segmentsBuilder != null) {
        // ImmutableSet's build() keeps the first of any equal elements, in insertion order.
        segments = segmentsBuilder.build();
      } else if (segments == null) {
        segments = ImmutableSet.of();
      }
      // Succeeds only when all four primitive flags are set (15) and every required reference is
      // present; id is not checked, so it may be null.
      if (set$0 == 15
          && archiveId != null
          && indexName != null
          && createdAt != null
          && creationDuration != null
          && timestampMin != null
          && timestampMax != null
          && idMappings != null
          && backendId != null
          && streamNames != null
          && sourceNames != null
          && nodeNames != null) {
        return new AutoValue_CatalogEntryDTO(
            id,
            archiveId,
            indexName,
            documentCount,
            indexSize,
            indexShardCount,
            createdAt,
            creationDuration,
            timestampMin,
            timestampMax,
            idMappings,
            histogramBucketSize,
            sourceHistogram,
            streamHistogram,
            segments,
            backendId,
            streamNames,
            sourceNames,
            nodeNames);
      }
      // Reached only when something is missing. It collects every missing name so that a single
      // exception lists them all; for example, with only indexSize unset, set$0 is 1+4+8 = 13, and
      // 13 & 2 == 0 appends " indexSize".
      StringBuilder missing = new StringBuilder();
      if (archiveId == null) {
        missing.append(" archiveId");
      }
      if (indexName == null) {
        missing.append(" indexName");
      }
      if ((set$0 & 1) == 0) {
        missing.append(" documentCount");
      }
      if ((set$0 & 2) == 0) {
        missing.append(" indexSize");
      }
      if ((set$0 & 4) == 0) {
        missing.append(" indexShardCount");
      }
      if (createdAt == null) {
        missing.append(" createdAt");
      }
      if (creationDuration == null) {
        missing.append(" creationDuration");
      }
      if (timestampMin == null) {
        missing.append(" timestampMin");
      }
      if (timestampMax == null) {
        missing.append(" timestampMax");
      }
      if (idMappings == null) {
        missing.append(" idMappings");
      }
      if ((set$0 & 8) == 0) {
        missing.append(" histogramBucketSize");
      }
      if (backendId == null) {
        missing.append(" backendId");
      }
      if (streamNames == null) {
        missing.append(" streamNames");
      }
      if (sourceNames == null) {
        missing.append(" sourceNames");
      }
      if (nodeNames == null) {
        missing.append(" nodeNames");
      }
      // Histograms and segments were given defaults above and so never appear here; the message
      // looks like "Missing required properties: indexSize backendId".
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }
}
