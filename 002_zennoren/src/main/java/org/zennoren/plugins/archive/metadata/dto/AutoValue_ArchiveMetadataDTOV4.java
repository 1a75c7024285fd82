/*
 * An immutable value that holds one archive's metadata: identifiers, document and size counts,
 * timestamps, two time-bucketed histograms, a set of segments, and an optional index mapping and
 * index settings. Jackson writes each value under the snake_case key on its accessor. Callers fill
 * the nested Builder through its setters and collection builders and then call build(). build()
 * fills in empty defaults for the collections, checks that every required value was given, and
 * only then calls the private constructor. equals and hashCode cover all sixteen values, so two
 * instances built from the same inputs compare equal.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

final class AutoValue_ArchiveMetadataDTOV4 extends ArchiveMetadataDTOV4 {

  private final String archiveId;

  private final String indexName;

  private final long documentCount;

  private final DateTime createdAt;

  private final Duration creationDuration;

  private final DateTime timestampMin;

  private final DateTime timestampMax;

  /**
   * Required, like every field here except indexMapping and indexSettings, because the builder
   * refuses to build without it.
   */
  private final IdMappingsDTOV1 idMappings;

  private final long histogramBucketSize;

  /**
   * Outer keys are bucket start times; each inner map holds a Long count per String key. The
   * builder defaults it to an empty map, so it is never null.
   */
  private final ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;

  private final ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram;

  private final ImmutableSet<ArchiveSegmentDTOV3> segments;

  private final long indexSize;

  private final long indexShardCount;

  /**
   * indexMapping and indexSettings are the only fields that may be null; equals, hashCode and
   * toString each guard for that.
   */
  private final @Nullable String indexMapping;

  private final @Nullable String indexSettings;

  /**
   * Does no checks of its own. It is private and is reached only through Builder.build(), which
   * has already rejected null for every non-nullable argument.
   */
  private AutoValue_ArchiveMetadataDTOV4(
      String archiveId,
      String indexName,
      long documentCount,
      DateTime createdAt,
      Duration creationDuration,
      DateTime timestampMin,
      DateTime timestampMax,
      IdMappingsDTOV1 idMappings,
      long histogramBucketSize,
      ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram,
      ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram,
      ImmutableSet<ArchiveSegmentDTOV3> segments,
      long indexSize,
      long indexShardCount,
      @Nullable String indexMapping,
      @Nullable String indexSettings) {
    this.archiveId = archiveId;
    this.indexName = indexName;
    this.documentCount = documentCount;
    this.createdAt = createdAt;
    this.creationDuration = creationDuration;
    this.timestampMin = timestampMin;
    this.timestampMax = timestampMax;
    this.idMappings = idMappings;
    this.histogramBucketSize = histogramBucketSize;
    this.sourceHistogram = sourceHistogram;
    this.streamHistogram = streamHistogram;
    this.segments = segments;
    this.indexSize = indexSize;
    this.indexShardCount = indexShardCount;
    this.indexMapping = indexMapping;
    this.indexSettings = indexSettings;
  }

  /**
   * The JsonProperty names on the accessors set the JSON keys; renaming one changes the serialized
   * form.
   */
  @Override
  @JsonProperty("archive_id")
  public String archiveId() {
    return archiveId;
  }

  @Override
  @JsonProperty("index_name")
  public String indexName() {
    return indexName;
  }

  @Override
  @JsonProperty("document_count")
  public long documentCount() {
    return documentCount;
  }

  @Override
  @JsonProperty("created_at")
  public DateTime createdAt() {
    return createdAt;
  }

  @Override
  @JsonProperty("creation_duration")
  public Duration creationDuration() {
    return creationDuration;
  }

  @Override
  @JsonProperty("timestamp_min")
  public DateTime timestampMin() {
    return timestampMin;
  }

  @Override
  @JsonProperty("timestamp_max")
  public DateTime timestampMax() {
    return timestampMax;
  }

  @Override
  @JsonProperty("id_mappings")
  public IdMappingsDTOV1 idMappings() {
    return idMappings;
  }

  @Override
  @JsonProperty("histogram_bucket_size")
  public long histogramBucketSize() {
    return histogramBucketSize;
  }

  @Override
  @JsonProperty("source_histogram")
  public ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram() {
    return sourceHistogram;
  }

  @Override
  @JsonProperty("stream_histogram")
  public ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram() {
    return streamHistogram;
  }

  @Override
  @JsonProperty("segments")
  public ImmutableSet<ArchiveSegmentDTOV3> segments() {
    return segments;
  }

  @Override
  @JsonProperty("index_size")
  public long indexSize() {
    return indexSize;
  }

  @Override
  @JsonProperty("index_shard_count")
  public long indexShardCount() {
    return indexShardCount;
  }

  @Override
  @JsonProperty("index_mapping")
  public @Nullable String indexMapping() {
    return indexMapping;
  }

  @Override
  @JsonProperty("index_settings")
  public @Nullable String indexSettings() {
    return indexSettings;
  }

  /**
   * Prints every field in full, including both histograms and every segment, so the text grows
   * with the archive; a null optional prints as "null".
   */
  @Override
  public String toString() {
    return "ArchiveMetadataDTOV4{"
        + "archiveId=" + archiveId + ", "
        + "indexName=" + indexName + ", "
        + "documentCount=" + documentCount + ", "
        + "createdAt=" + createdAt + ", "
        + "creationDuration=" + creationDuration + ", "
        + "timestampMin=" + timestampMin + ", "
        + "timestampMax=" + timestampMax + ", "
        + "idMappings=" + idMappings + ", "
        + "histogramBucketSize=" + histogramBucketSize + ", "
        + "sourceHistogram=" + sourceHistogram + ", "
        + "streamHistogram=" + streamHistogram + ", "
        + "segments=" + segments + ", "
        + "indexSize=" + indexSize + ", "
        + "indexShardCount=" + indexShardCount + ", "
        + "indexMapping=" + indexMapping + ", "
        + "indexSettings=" + indexSettings
        + "}";
  }

  /**
   * Accepts any ArchiveMetadataDTOV4, not only this class, and reads the other side through its
   * accessors.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveMetadataDTOV4) {
      ArchiveMetadataDTOV4 that = (ArchiveMetadataDTOV4) o;
      // Non-nullable fields are dereferenced without a check because build() guarantees they are
      // set; the last two lines treat null as equal only to null.
      return this.archiveId.equals(that.archiveId())
          && this.indexName.equals(that.indexName())
          && this.documentCount == that.documentCount()
          && this.createdAt.equals(that.createdAt())
          && this.creationDuration.equals(that.creationDuration())
          && this.timestampMin.equals(that.timestampMin())
          && this.timestampMax.equals(that.timestampMax())
          && this.idMappings.equals(that.idMappings())
          && this.histogramBucketSize == that.histogramBucketSize()
          && this.sourceHistogram.equals(that.sourceHistogram())
          && this.streamHistogram.equals(that.streamHistogram())
          && this.segments.equals(that.segments())
          && this.indexSize == that.indexSize()
          && this.indexShardCount == that.indexShardCount()
          && (this.indexMapping == null ? that.indexMapping() == null : this.indexMapping.equals(that.indexMapping()))
          && (this.indexSettings == null ? that.indexSettings() == null : this.indexSettings.equals(that.indexSettings()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
    // that field's hash. Changing the field order changes every hash value.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= archiveId.hashCode();
    h$ *= 1000003;
    h$ ^= indexName.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit count into an int by XOR-ing its high half into its low half. For a count
    // of 2^32, (2^32 >>> 32) is 1, 1 ^ 2^32 is 2^32+1, and the int cast keeps 1.
    h$ ^= (int) ((documentCount >>> 32) ^ documentCount);
    h$ *= 1000003;
    h$ ^= createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= creationDuration.hashCode();
    h$ *= 1000003;
    h$ ^= timestampMin.hashCode();
    h$ *= 1000003;
    h$ ^= timestampMax.hashCode();
    h$ *= 1000003;
    h$ ^= idMappings.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((histogramBucketSize >>> 32) ^ histogramBucketSize);
    h$ *= 1000003;
    h$ ^= sourceHistogram.hashCode();
    h$ *= 1000003;
    h$ ^= streamHistogram.hashCode();
    h$ *= 1000003;
    h$ ^= segments.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((indexSize >>> 32) ^ indexSize);
    h$ *= 1000003;
    h$ ^= (int) ((indexShardCount >>> 32) ^ indexShardCount);
    h$ *= 1000003;
    // A null optional adds 0, which keeps the result consistent with equals, where null matches
    // only null.
    h$ ^= (indexMapping == null) ? 0 : indexMapping.hashCode();
    h$ *= 1000003;
    h$ ^= (indexSettings == null) ? 0 : indexSettings.hashCode();
    return h$;
  }

  /**
   * Mutable and not synchronized. Object fields stay null until they are set, and build() reports
   * every required one that is still null.
   */
  static final class Builder extends ArchiveMetadataDTOV4.Builder {
    private @Nullable String archiveId;
    private @Nullable String indexName;
    private long documentCount;
    private @Nullable DateTime createdAt;
    private @Nullable Duration creationDuration;
    private @Nullable DateTime timestampMin;
    private @Nullable DateTime timestampMax;
    private @Nullable IdMappingsDTOV1 idMappings;
    private long histogramBucketSize;
    /**
     * Each collection has two fields: a builder that is created lazily and receives entries, and
     * the finished value. build() prefers the builder when one exists.
     */
    private ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder;
    private @Nullable ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;
    private ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder;
    private @Nullable ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram;
    private ImmutableSet.Builder<ArchiveSegmentDTOV3> segmentsBuilder;
    private @Nullable ImmutableSet<ArchiveSegmentDTOV3> segments;
    private long indexSize;
    private long indexShardCount;
    /**
     * Not marked nullable, but the setter and build() both accept null here, and the field starts
     * out null.
     */
    private String indexMapping;
    private String indexSettings;
    /**
     * A bit mask for the four primitive values, which cannot be null: 1 is documentCount, 2 is
     * histogramBucketSize, 4 is indexSize and 8 is indexShardCount. Without it, an unset value
     * could not be told apart from an explicit 0.
     */
    private byte set$0;

    @Override
    public ArchiveMetadataDTOV4.Builder archiveId(String archiveId) {
      // Rejecting null here, when the value is set, lets build() treat "not null" as meaning "was
      // set".
      if (archiveId == null) {
        throw new NullPointerException("Null archiveId");
      }
      this.archiveId = archiveId;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder indexName(String indexName) {
      if (indexName == null) {
        throw new NullPointerException("Null indexName");
      }
      this.indexName = indexName;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder documentCount(long documentCount) {
      this.documentCount = documentCount;
      // Setting 0 still sets the bit, so a count of zero is accepted as given.
      set$0 |= 1;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder creationDuration(Duration creationDuration) {
      if (creationDuration == null) {
        throw new NullPointerException("Null creationDuration");
      }
      this.creationDuration = creationDuration;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder timestampMin(DateTime timestampMin) {
      if (timestampMin == null) {
        throw new NullPointerException("Null timestampMin");
      }
      this.timestampMin = timestampMin;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder timestampMax(DateTime timestampMax) {
      if (timestampMax == null) {
        throw new NullPointerException("Null timestampMax");
      }
      this.timestampMax = timestampMax;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder idMappings(IdMappingsDTOV1 idMappings) {
      if (idMappings == null) {
        throw new NullPointerException("Null idMappings");
      }
      this.idMappings = idMappings;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder histogramBucketSize(long histogramBucketSize) {
      this.histogramBucketSize = histogramBucketSize;
      set$0 |= 2;
      return this;
    }

    @Override
    ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder() {
      // Created on the first call and returned again on every later call, so entries from repeated
      // calls collect in the same builder.
      if (sourceHistogramBuilder == null) {
        sourceHistogramBuilder = ImmutableMap.builder();
      }
      return sourceHistogramBuilder;
    }

    @Override
    ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder() {
      if (streamHistogramBuilder == null) {
        streamHistogramBuilder = ImmutableMap.builder();
      }
      return streamHistogramBuilder;
    }

    @Override
    ImmutableSet.Builder<ArchiveSegmentDTOV3> segmentsBuilder() {
      if (segmentsBuilder == null) {
        segmentsBuilder = ImmutableSet.builder();
      }
      return segmentsBuilder;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder indexSize(long indexSize) {
      this.indexSize = indexSize;
      set$0 |= 4;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder indexShardCount(long indexShardCount) {
      this.indexShardCount = indexShardCount;
      set$0 |= 8;
      return this;
    }

    /**
     * Has no null check; passing null clears any earlier value, and the built object then holds
     * null.
     */
    @Override
    public ArchiveMetadataDTOV4.Builder indexMapping(String indexMapping) {
      this.indexMapping = indexMapping;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder indexSettings(String indexSettings) {
      this.indexSettings = indexSettings;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4 build() {
      // buildOrThrow throws IllegalArgumentException if the same DateTime key was added twice, so
      // build() fails instead of silently keeping one of the entries.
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
        // ImmutableSet.Builder drops duplicate segments, so adding an equal segment twice leaves
        // one copy.
        segments = segmentsBuilder.build();
      } else if (segments == null) {
        segments = ImmutableSet.of();
      }
      // 15 is 1|2|4|8, so all four primitive values must have been set, along with all seven
      // required objects.
      if (set$0 == 15
          && archiveId != null
          && indexName != null
          && createdAt != null
          && creationDuration != null
          && timestampMin != null
          && timestampMax != null
          && idMappings != null) {
        return new AutoValue_ArchiveMetadataDTOV4(
            archiveId,
            indexName,
            documentCount,
            createdAt,
            creationDuration,
            timestampMin,
            timestampMax,
            idMappings,
            histogramBucketSize,
            sourceHistogram,
            streamHistogram,
            segments,
            indexSize,
            indexShardCount,
            indexMapping,
            indexSettings);
      }
      // Builds a message naming each missing value in declaration order, each preceded by a space.
      // With only indexSize unset, the message is "Missing required properties: indexSize".
      StringBuilder missing = new StringBuilder();
      if (archiveId == null) {
        missing.append(" archiveId");
      }
      if (indexName == null) {
        missing.append(" indexName");
      }
      // Checks the bit rather than the value, so an explicit documentCount of 0 is never reported
      // as missing.
      if ((set$0 & 1) == 0) {
        missing.append(" documentCount");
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
      if ((set$0 & 2) == 0) {
        missing.append(" histogramBucketSize");
      }
      if ((set$0 & 4) == 0) {
        missing.append(" indexSize");
      }
      if ((set$0 & 8) == 0) {
        missing.append(" indexShardCount");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
