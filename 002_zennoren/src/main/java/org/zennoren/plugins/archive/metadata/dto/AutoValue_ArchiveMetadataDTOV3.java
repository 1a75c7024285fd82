/*
 * Holds one archive's metadata as an immutable value whose accessors carry snake_case Jackson
 * property names, so it serializes to JSON keys such as archive_id and document_count. Instances
 * come only from the nested Builder. Callers set the scalar fields and add histogram entries and
 * segments through collection builders that are created on first use, then call build. build turns
 * those collections into immutable ones, or empty ones if untouched, and rejects any missing
 * required field. equals and hashCode cover all eleven fields in the same order.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.jspecify.annotations.Nullable;

/**
 * Every field is final and assigned once in the private constructor, which does no null checks, so
 * the non-null guarantee that equals and hashCode depend on comes from Builder.build.
 */
final class AutoValue_ArchiveMetadataDTOV3 extends org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV3 {

  private final String archiveId;

  private final String indexName;

  private final long documentCount;

  private final DateTime createdAt;

  private final Duration creationDuration;

  private final DateTime timestampMin;

  private final DateTime timestampMax;

  private final IdMappingsDTOV1 idMappings;

  /**
   * Each DateTime key maps to per-String Long counts. Keys are compared with Joda DateTime.equals,
   * which also compares chronology, so the same instant in two zones gives two entries.
   */
  private final ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;

  private final ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram;

  private final ImmutableSet<ArchiveSegmentDTOV2> segments;

  /**
   * Only Builder.build calls this, after it has filled defaults and checked the required fields.
   */
  private AutoValue_ArchiveMetadataDTOV3(
      String archiveId,
      String indexName,
      long documentCount,
      DateTime createdAt,
      Duration creationDuration,
      DateTime timestampMin,
      DateTime timestampMax,
      IdMappingsDTOV1 idMappings,
      ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram,
      ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram,
      ImmutableSet<ArchiveSegmentDTOV2> segments) {
    this.archiveId = archiveId;
    this.indexName = indexName;
    this.documentCount = documentCount;
    this.createdAt = createdAt;
    this.creationDuration = creationDuration;
    this.timestampMin = timestampMin;
    this.timestampMax = timestampMax;
    this.idMappings = idMappings;
    this.sourceHistogram = sourceHistogram;
    this.streamHistogram = streamHistogram;
    this.segments = segments;
  }

  /**
   * Jackson takes the JSON key from the annotation on each accessor rather than from the method
   * name.
   */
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
  public IdMappingsDTOV1 idMappings() {
    return idMappings;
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
  public ImmutableSet<ArchiveSegmentDTOV2> segments() {
    return segments;
  }

  @Override
  public String toString() {
    // Prints every field, including the full contents of both histograms and the segment set, so
    // the string grows with the number of entries.
    return "ArchiveMetadataDTOV3{"
        + "archiveId=" + archiveId + ", "
        + "indexName=" + indexName + ", "
        + "documentCount=" + documentCount + ", "
        + "createdAt=" + createdAt + ", "
        + "creationDuration=" + creationDuration + ", "
        + "timestampMin=" + timestampMin + ", "
        + "timestampMax=" + timestampMax + ", "
        + "idMappings=" + idMappings + ", "
        + "sourceHistogram=" + sourceHistogram + ", "
        + "streamHistogram=" + streamHistogram + ", "
        + "segments=" + segments
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // The check is against the abstract type and reads the other object through its accessors, so
    // any ArchiveMetadataDTOV3 implementation with equal values compares equal, not only this
    // class.
    if (o instanceof ArchiveMetadataDTOV3) {
      ArchiveMetadataDTOV3 that = (ArchiveMetadataDTOV3) o;
      // Calling equals on this object's fields cannot throw, because build rejected nulls. A null
      // returned by the other object's accessors just yields false.
      return this.archiveId.equals(that.archiveId())
          && this.indexName.equals(that.indexName())
          && this.documentCount == that.documentCount()
          && this.createdAt.equals(that.createdAt())
          && this.creationDuration.equals(that.creationDuration())
          && this.timestampMin.equals(that.timestampMin())
          && this.timestampMax.equals(that.timestampMax())
          && this.idMappings.equals(that.idMappings())
          && this.sourceHistogram.equals(that.sourceHistogram())
          && this.streamHistogram.equals(that.streamHistogram())
          && this.segments.equals(that.segments());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and then XORs in each field's hash, in the same field order as equals,
    // so equal values give equal hashes. Overflow of the int simply wraps.
    int h = 1;
    h *= 1000003;
    h ^= this.archiveId.hashCode();
    h *= 1000003;
    h ^= this.indexName.hashCode();
    h *= 1000003;
    // Folds the long into an int the same way Long.hashCode does. For documentCount 2^32+5, the
    // high word 1 XOR the low word 5 gives 4.
    h ^= (int) ((this.documentCount >>> 32) ^ this.documentCount);
    h *= 1000003;
    h ^= this.createdAt.hashCode();
    h *= 1000003;
    h ^= this.creationDuration.hashCode();
    h *= 1000003;
    h ^= this.timestampMin.hashCode();
    h *= 1000003;
    h ^= this.timestampMax.hashCode();
    h *= 1000003;
    h ^= this.idMappings.hashCode();
    h *= 1000003;
    h ^= this.sourceHistogram.hashCode();
    h *= 1000003;
    h ^= this.streamHistogram.hashCode();
    h *= 1000003;
    h ^= this.segments.hashCode();
    return h;
  }

  /**
   * A mutable accumulator, meant to be used through chained setters and then build. It does no
   * validation until build, apart from the null checks in each setter.
   */
  static final class Builder extends org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV3.Builder {
    private String archiveId;
    private String indexName;
    private long documentCount;
    private DateTime createdAt;
    private Duration creationDuration;
    private DateTime timestampMin;
    private DateTime timestampMax;
    private IdMappingsDTOV1 idMappings;
    /**
     * The pending builder and the finished map are kept separately. build reads the builder if one
     * was ever requested, and otherwise leaves the map field to be defaulted.
     */
    private ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder$;
    private ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;
    private ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder$;
    private ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram;
    private ImmutableSet.Builder<ArchiveSegmentDTOV2> segmentsBuilder$;
    private ImmutableSet<ArchiveSegmentDTOV2> segments;
    /**
     * Bit 0 records whether documentCount was set. A primitive long has no null to mark absence,
     * and 0 is a legitimate count.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV3.Builder archiveId(String archiveId) {
      // Rejecting null here fails at the offending call with the field's name, rather than later
      // in build with only a list of missing properties.
      if (archiveId == null) {
        throw new NullPointerException("Null archiveId");
      }
      this.archiveId = archiveId;
      return this;
    }
    @Override
    public org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV3.Builder indexName(String indexName) {
      if (indexName == null) {
        throw new NullPointerException("Null indexName");
      }
      this.indexName = indexName;
      return this;
    }
    @Override
    public org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV3.Builder documentCount(long documentCount) {
      this.documentCount = documentCount;
      // Setting documentCount again keeps the bit set and overwrites the value.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV3.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV3.Builder creationDuration(Duration creationDuration) {
      if (creationDuration == null) {
        throw new NullPointerException("Null creationDuration");
      }
      this.creationDuration = creationDuration;
      return this;
    }
    @Override
    public org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV3.Builder timestampMin(DateTime timestampMin) {
      if (timestampMin == null) {
        throw new NullPointerException("Null timestampMin");
      }
      this.timestampMin = timestampMin;
      return this;
    }
    @Override
    public org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV3.Builder timestampMax(DateTime timestampMax) {
      if (timestampMax == null) {
        throw new NullPointerException("Null timestampMax");
      }
      this.timestampMax = timestampMax;
      return this;
    }
    @Override
    public org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV3.Builder idMappings(IdMappingsDTOV1 idMappings) {
      if (idMappings == null) {
        throw new NullPointerException("Null idMappings");
      }
      this.idMappings = idMappings;
      return this;
    }
    @Override
    ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder() {
      // The builder is created on first request and the same one is returned afterwards, so
      // entries added over several calls accumulate into one map.
      if (sourceHistogramBuilder$ == null) {
        sourceHistogramBuilder$ = ImmutableMap.builder();
      }
      return sourceHistogramBuilder$;
    }
    @Override
    ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder() {
      if (streamHistogramBuilder$ == null) {
        streamHistogramBuilder$ = ImmutableMap.builder();
      }
      return streamHistogramBuilder$;
    }
    @Override
    ImmutableSet.Builder<ArchiveSegmentDTOV2> segmentsBuilder() {
      // Same lazy creation as the histogram builders. Repeated calls keep adding to one set.
      if (segmentsBuilder$ == null) {
        segmentsBuilder$ = ImmutableSet.builder();
      }
      return segmentsBuilder$;
    }
    @Override
    public ArchiveMetadataDTOV3 build() {
      if (sourceHistogramBuilder$ != null) {
        // buildOrThrow throws IllegalArgumentException if the same DateTime key was put twice,
        // rather than keeping one of the values.
        this.sourceHistogram = sourceHistogramBuilder$.buildOrThrow();
      } else if (this.sourceHistogram == null) {
        // A histogram that was never touched becomes an empty map, so the built object never holds
        // a null collection.
        this.sourceHistogram = ImmutableMap.of();
      }
      if (streamHistogramBuilder$ != null) {
        this.streamHistogram = streamHistogramBuilder$.buildOrThrow();
      } else if (this.streamHistogram == null) {
        this.streamHistogram = ImmutableMap.of();
      }
      if (segmentsBuilder$ != null) {
        // ImmutableSet.Builder.build keeps the first of any equal segments and drops later
        // duplicates, so adding the same segment twice is harmless.
        this.segments = segmentsBuilder$.build();
      } else if (this.segments == null) {
        this.segments = ImmutableSet.of();
      }
      // Only one flag bit exists, so comparing with 1 checks documentCount in a single step before
      // the null checks on the reference fields.
      if (set$0 != 1
          || this.archiveId == null
          || this.indexName == null
          || this.createdAt == null
          || this.creationDuration == null
          || this.timestampMin == null
          || this.timestampMax == null
          || this.idMappings == null) {
        // Collects the name of every missing property in declaration order. If only archiveId and
        // documentCount were never set, the message is "Missing required properties: archiveId
        // documentCount".
        StringBuilder missing = new StringBuilder();
        if (this.archiveId == null) {
          missing.append(" archiveId");
        }
        if (this.indexName == null) {
          missing.append(" indexName");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" documentCount");
        }
        if (this.createdAt == null) {
          missing.append(" createdAt");
        }
        if (this.creationDuration == null) {
          missing.append(" creationDuration");
        }
        if (this.timestampMin == null) {
          missing.append(" timestampMin");
        }
        if (this.timestampMax == null) {
          missing.append(" timestampMax");
        }
        if (this.idMappings == null) {
          missing.append(" idMappings");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder is not reset. A second build call rebuilds each collection from its builder,
      // including entries added since the first call.
      return new AutoValue_ArchiveMetadataDTOV3(
          this.archiveId,
          this.indexName,
          this.documentCount,
          this.createdAt,
          this.creationDuration,
          this.timestampMin,
          this.timestampMax,
          this.idMappings,
          this.sourceHistogram,
          this.streamHistogram,
          this.segments);
    }
  }

}
