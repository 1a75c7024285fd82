/*
 * Immutable value holding the metadata of one index archive, from ids and counts through the time
 * range, histograms and segment set to optional mapping and settings text. Each accessor carries a
 * snake_case Jackson name, so a serialized instance has keys like archive_id and
 * index_shard_count. The private constructor is reached only from Builder.build(), which rejects
 * missing values and freezes the collections. toBuilder copies an instance back into a Builder, so
 * a caller can change some fields and build a new record. equals and hashCode take in all sixteen
 * fields and handle the two optional strings null-safely.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

final class AutoValue_IndexArchiveMetadata extends IndexArchiveMetadata {

  private final String archiveId;
  private final String indexName;
  private final long documentCount;
  private final DateTime createdAt;
  private final Duration creationDuration;
  private final DateTime timestampMin;
  private final DateTime timestampMax;
  /**
   * Required: build() fails if it was never set, and the setter rejects null.
   */
  private final IdMappings idMappings;
  private final long histogramBucketSize;
  /**
   * Both histograms map a DateTime key to a string-to-Long map. build() puts in an empty map when
   * nothing was supplied, so these fields are never null here.
   */
  private final ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;
  private final ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram;
  /**
   * Segments equal by equals are collapsed when the Builder builds the set, and the set is empty
   * rather than null when none were added.
   */
  private final ImmutableSet<IndexArchiveSegment> segments;
  private final long indexSize;
  private final long indexShardCount;
  /**
   * indexMapping and indexSettings are the only object fields allowed to be null: build() does not
   * require them, and equals and hashCode handle null.
   */
  @Nullable
  private final String indexMapping;
  @Nullable
  private final String indexSettings;

  /**
   * Stores the values as given with no checks of its own; its caller, build(), has already
   * verified that every required object is non-null.
   */
  private AutoValue_IndexArchiveMetadata(
      String archiveId,
      String indexName,
      long documentCount,
      DateTime createdAt,
      Duration creationDuration,
      DateTime timestampMin,
      DateTime timestampMax,
      IdMappings idMappings,
      long histogramBucketSize,
      ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram,
      ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram,
      ImmutableSet<IndexArchiveSegment> segments,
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
   * Jackson writes this accessor under the name archive_id, and the other accessors below follow
   * the same snake_case naming.
   */
  @JsonProperty(value = "archive_id")
  @Override
  public String archiveId() {
    return archiveId;
  }

  @JsonProperty(value = "index_name")
  @Override
  public String indexName() {
    return indexName;
  }

  @JsonProperty(value = "document_count")
  @Override
  public long documentCount() {
    return documentCount;
  }

  @JsonProperty(value = "created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty(value = "creation_duration")
  @Override
  public Duration creationDuration() {
    return creationDuration;
  }

  @JsonProperty(value = "timestamp_min")
  @Override
  public DateTime timestampMin() {
    return timestampMin;
  }

  @JsonProperty(value = "timestamp_max")
  @Override
  public DateTime timestampMax() {
    return timestampMax;
  }

  @JsonProperty(value = "id_mappings")
  @Override
  public IdMappings idMappings() {
    return idMappings;
  }

  @JsonProperty(value = "histogram_bucket_size")
  @Override
  public long histogramBucketSize() {
    return histogramBucketSize;
  }

  @JsonProperty(value = "source_histogram")
  @Override
  public ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram() {
    return sourceHistogram;
  }

  @JsonProperty(value = "stream_histogram")
  @Override
  public ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram() {
    return streamHistogram;
  }

  @JsonProperty(value = "segments")
  @Override
  public ImmutableSet<IndexArchiveSegment> segments() {
    return segments;
  }

  @JsonProperty(value = "index_size")
  @Override
  public long indexSize() {
    return indexSize;
  }

  @JsonProperty(value = "index_shard_count")
  @Override
  public long indexShardCount() {
    return indexShardCount;
  }

  /**
   * Returns null when the Builder never received a mapping or was given null.
   */
  @JsonProperty(value = "index_mapping")
  @Nullable
  @Override
  public String indexMapping() {
    return indexMapping;
  }

  @JsonProperty(value = "index_settings")
  @Nullable
  @Override
  public String indexSettings() {
    return indexSettings;
  }

  @Override
  public String toString() {
    // Prints every field, including the full histogram maps and segment set, so the text grows
    // with the size of those collections.
    return "IndexArchiveMetadata{"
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

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    // The same reference skips the field-by-field comparison.
    if (o == this) {
      return true;
    }
    // Compares against the abstract type through its accessors, so any IndexArchiveMetadata with
    // the same values is equal, not only instances of this class.
    if (o instanceof IndexArchiveMetadata) {
      IndexArchiveMetadata that = (IndexArchiveMetadata) o;
      // Required fields are compared directly because build() ensures they are non-null. The last
      // two terms treat two null optional strings as equal and a null against a non-null as
      // different. Histograms and segments compare as maps and sets, so entry order does not
      // matter.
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
    // Combines the fields in declaration order: it multiplies the running value by 1000003, then
    // XORs in the next field's hash. Objects that equals finds equal therefore get equal results.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.archiveId.hashCode();
    h$ *= 1000003;
    h$ ^= this.indexName.hashCode();
    h$ *= 1000003;
    // Folds a long into an int by XORing its high and low 32 bits, as Long.hashCode does; for
    // example 2^32 + 5 gives 1 XOR 5 = 4.
    h$ ^= (int) ((this.documentCount >>> 32) ^ this.documentCount);
    h$ *= 1000003;
    h$ ^= this.createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.creationDuration.hashCode();
    h$ *= 1000003;
    h$ ^= this.timestampMin.hashCode();
    h$ *= 1000003;
    h$ ^= this.timestampMax.hashCode();
    h$ *= 1000003;
    h$ ^= this.idMappings.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((this.histogramBucketSize >>> 32) ^ this.histogramBucketSize);
    h$ *= 1000003;
    h$ ^= this.sourceHistogram.hashCode();
    h$ *= 1000003;
    h$ ^= this.streamHistogram.hashCode();
    h$ *= 1000003;
    h$ ^= this.segments.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((this.indexSize >>> 32) ^ this.indexSize);
    h$ *= 1000003;
    h$ ^= (int) ((this.indexShardCount >>> 32) ^ this.indexShardCount);
    h$ *= 1000003;
    // A null optional string contributes 0, matching equals, where two nulls are equal.
    h$ ^= (indexMapping == null) ? 0 : this.indexMapping.hashCode();
    h$ *= 1000003;
    h$ ^= (indexSettings == null) ? 0 : this.indexSettings.hashCode();
    return h$;
  }

  @Override
  public IndexArchiveMetadata.Builder toBuilder() {
    // Starts a Builder already holding every value of this instance, so calling build() on it with
    // no further calls yields an equal record.
    return new AutoValue_IndexArchiveMetadata.Builder(this);
  }

  /**
   * Mutable collector of values for one record. Object fields start null and are checked at build
   * time. The four primitive fields start at 0, which cannot be told apart from a real 0, so set$0
   * tracks which of them were assigned.
   */
  static final class Builder extends IndexArchiveMetadata.Builder {
    private @org.jspecify.annotations.Nullable String archiveId;
    private @org.jspecify.annotations.Nullable String indexName;
    private long documentCount;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    private @org.jspecify.annotations.Nullable Duration creationDuration;
    private @org.jspecify.annotations.Nullable DateTime timestampMin;
    private @org.jspecify.annotations.Nullable DateTime timestampMax;
    private @org.jspecify.annotations.Nullable IdMappings idMappings;
    private long histogramBucketSize;
    /**
     * Each collection has two slots: a finished immutable value, filled when copying from an
     * existing record, and a builder created only when a caller asks for it. Once the builder
     * exists, it holds the entries and build() reads from it.
     */
    private ImmutableMap.@org.jspecify.annotations.Nullable Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder;
    private @org.jspecify.annotations.Nullable ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;
    private ImmutableMap.@org.jspecify.annotations.Nullable Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder;
    private @org.jspecify.annotations.Nullable ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram;
    private ImmutableSet.@org.jspecify.annotations.Nullable Builder<IndexArchiveSegment> segmentsBuilder;
    private @org.jspecify.annotations.Nullable ImmutableSet<IndexArchiveSegment> segments;
    private long indexSize;
    private long indexShardCount;
    private String indexMapping;
    private String indexSettings;
    /**
     * Bit flags for the primitive setters: 1 documentCount, 2 histogramBucketSize, 4 indexSize, 8
     * indexShardCount. A value of 15 means all four were set.
     */
    private byte set$0;

    Builder() {
    }

    /**
     * Copies every value from an existing record. The collections are taken as their immutable
     * values, not as builders.
     */
    Builder(IndexArchiveMetadata source) {
      archiveId = source.archiveId();
      indexName = source.indexName();
      documentCount = source.documentCount();
      createdAt = source.createdAt();
      creationDuration = source.creationDuration();
      timestampMin = source.timestampMin();
      timestampMax = source.timestampMax();
      idMappings = source.idMappings();
      histogramBucketSize = source.histogramBucketSize();
      sourceHistogram = source.sourceHistogram();
      streamHistogram = source.streamHistogram();
      segments = source.segments();
      indexSize = source.indexSize();
      indexShardCount = source.indexShardCount();
      indexMapping = source.indexMapping();
      indexSettings = source.indexSettings();
      // All four primitive bits (1|2|4|8) are marked as set, since the source already had values
      // for them.
      set$0 = (byte) 15;
    }

    @Override
    public IndexArchiveMetadata.Builder archiveId(String archiveId) {
      // Null is rejected at the setter, so the failure points at the call that passed it rather
      // than at build().
      if (archiveId == null) {
        throw new NullPointerException("Null archiveId");
      }
      this.archiveId = archiveId;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder indexName(String indexName) {
      if (indexName == null) {
        throw new NullPointerException("Null indexName");
      }
      this.indexName = indexName;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder documentCount(long documentCount) {
      this.documentCount = documentCount;
      // Records that documentCount was assigned, even when the value is 0.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder creationDuration(Duration creationDuration) {
      if (creationDuration == null) {
        throw new NullPointerException("Null creationDuration");
      }
      this.creationDuration = creationDuration;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder timestampMin(DateTime timestampMin) {
      if (timestampMin == null) {
        throw new NullPointerException("Null timestampMin");
      }
      this.timestampMin = timestampMin;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder timestampMax(DateTime timestampMax) {
      if (timestampMax == null) {
        throw new NullPointerException("Null timestampMax");
      }
      this.timestampMax = timestampMax;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder idMappings(IdMappings idMappings) {
      if (idMappings == null) {
        throw new NullPointerException("Null idMappings");
      }
      this.idMappings = idMappings;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder histogramBucketSize(long histogramBucketSize) {
      this.histogramBucketSize = histogramBucketSize;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder() {
      // Creates the builder on the first call and returns the same one afterwards, so entries
      // added through repeated calls accumulate.
      if (sourceHistogramBuilder == null) {
        if (sourceHistogram == null) {
          sourceHistogramBuilder = ImmutableMap.builder();
        } else {
          sourceHistogramBuilder = ImmutableMap.builder();
          // Copies entries taken from a source record into the new builder and clears the plain
          // value, leaving the builder as the single place the entries live. Later puts add to the
          // copied entries instead of replacing them.
          sourceHistogramBuilder.putAll(sourceHistogram);
          sourceHistogram = null;
        }
      }
      return sourceHistogramBuilder;
    }

    @Override
    ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder() {
      // Same lazy pattern as sourceHistogramBuilder(): a copied histogram seeds the builder and is
      // then cleared.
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
    ImmutableSet.Builder<IndexArchiveSegment> segmentsBuilder() {
      // Same lazy pattern for segments: segments copied from a source record become the builder's
      // first elements.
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
    public IndexArchiveMetadata.Builder indexSize(long indexSize) {
      this.indexSize = indexSize;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder indexShardCount(long indexShardCount) {
      this.indexShardCount = indexShardCount;
      set$0 |= (byte) 8;
      return this;
    }

    /**
     * Unlike the required setters, this accepts null and stores it as is, so the built record then
     * returns null.
     */
    @Override
    public IndexArchiveMetadata.Builder indexMapping(String indexMapping) {
      this.indexMapping = indexMapping;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder indexSettings(String indexSettings) {
      this.indexSettings = indexSettings;
      return this;
    }

    @Override
    public IndexArchiveMetadata build() {
      // The collections are settled before the required-value check. A builder wins over a plain
      // value, and if neither exists the field becomes an empty immutable collection.
      if (sourceHistogramBuilder != null) {
        // buildOrThrow throws IllegalArgumentException if the same DateTime key was put twice.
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
        // An ImmutableSet builder keeps only the first of equal segments, so duplicates are
        // collapsed rather than rejected.
        segments = segmentsBuilder.build();
      } else if (segments == null) {
        segments = ImmutableSet.of();
      }
      // Succeeds only when all four primitive bits are set and all seven required object fields
      // are non-null; indexMapping and indexSettings are not checked.
      if (set$0 == (byte) 15
          && archiveId != null
          && indexName != null
          && createdAt != null
          && creationDuration != null
          && timestampMin != null
          && timestampMax != null
          && idMappings != null) {
        return new AutoValue_IndexArchiveMetadata(
            this.archiveId,
            this.indexName,
            this.documentCount,
            this.createdAt,
            this.creationDuration,
            this.timestampMin,
            this.timestampMax,
            this.idMappings,
            this.histogramBucketSize,
            this.sourceHistogram,
            this.streamHistogram,
            this.segments,
            this.indexSize,
            this.indexShardCount,
            this.indexMapping,
            this.indexSettings);
      }
      // Collects every missing property, not just the first, each with a leading space.
      StringBuilder missing = new StringBuilder();
      if (archiveId == null) {
        missing.append(" archiveId");
      }
      if (indexName == null) {
        missing.append(" indexName");
      }
      // A clear bit means that primitive setter was never called. For example, set$0 = 5
      // (documentCount and indexSize set) reports histogramBucketSize and indexShardCount.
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
      // For example, a Builder with every primitive set and only indexName unset throws with the
      // message "Missing required properties: indexName".
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
