/*
 * Holds an immutable set of archive settings and exposes each one through an accessor that Jackson
 * writes under a snake_case key. The settings are the storage path, segment size limit, segment
 * filename prefix, compression and checksum types, metadata filename, histogram bucket size,
 * restore batch size, excluded stream names, backend id and failure threshold. The nested Builder
 * collects values one setter at a time and rejects null for object-typed properties. Its build()
 * checks that every required property is present before calling the private constructor.
 * toBuilder() copies an existing instance back into a Builder so that a changed copy can be made,
 * and equals and hashCode compare all eleven properties by value.
 */
package org.zennoren.plugins.archive.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressionType;

/**
 * Only the nested Builder calls the private constructor, so every instance has passed build()'s
 * presence checks.
 */
final class AutoValue_ArchiveConfig extends ArchiveConfig {

  private final String archivePath;

  private final long maxSegmentSize;

  private final String segmentFilenamePrefix;

  private final CompressionType segmentCompressionType;

  private final String metadataFilename;

  private final long histogramBucketSize;

  private final int restoreIndexBatchSize;

  /**
   * build() substitutes an empty set when nothing was supplied, so this is never null on a built
   * instance.
   */
  private final ImmutableSet<String> excludedStreams;

  private final Checksum.Type segmentChecksumType;

  private final String backendId;

  private final int failureThreshold;

  /**
   * Stores its arguments without checking them; the null checks live in the Builder setters and in
   * build().
   */
  private AutoValue_ArchiveConfig(
      String archivePath,
      long maxSegmentSize,
      String segmentFilenamePrefix,
      CompressionType segmentCompressionType,
      String metadataFilename,
      long histogramBucketSize,
      int restoreIndexBatchSize,
      ImmutableSet<String> excludedStreams,
      Checksum.Type segmentChecksumType,
      String backendId,
      int failureThreshold) {
    this.archivePath = archivePath;
    this.maxSegmentSize = maxSegmentSize;
    this.segmentFilenamePrefix = segmentFilenamePrefix;
    this.segmentCompressionType = segmentCompressionType;
    this.metadataFilename = metadataFilename;
    this.histogramBucketSize = histogramBucketSize;
    this.restoreIndexBatchSize = restoreIndexBatchSize;
    this.excludedStreams = excludedStreams;
    this.segmentChecksumType = segmentChecksumType;
    this.backendId = backendId;
    this.failureThreshold = failureThreshold;
  }

  @JsonProperty(value="archive_path")
  @Deprecated 
  @Override
  public String archivePath() {
    return archivePath;
  }

  @JsonProperty(value="max_segment_size")
  @Override
  public long maxSegmentSize() {
    return maxSegmentSize;
  }

  @JsonProperty(value="segment_filename_prefix")
  @Override
  public String segmentFilenamePrefix() {
    return segmentFilenamePrefix;
  }

  @JsonProperty(value="segment_compression_type")
  @Override
  public CompressionType segmentCompressionType() {
    return segmentCompressionType;
  }

  @JsonProperty(value="metadata_filename")
  @Override
  public String metadataFilename() {
    return metadataFilename;
  }

  @JsonProperty(value="histogram_bucket_size")
  @Override
  public long histogramBucketSize() {
    return histogramBucketSize;
  }

  @JsonProperty(value="restore_index_batch_size")
  @Override
  public int restoreIndexBatchSize() {
    return restoreIndexBatchSize;
  }

  @JsonProperty(value="excluded_streams")
  @Override
  public ImmutableSet<String> excludedStreams() {
    return excludedStreams;
  }

  @JsonProperty(value="segment_checksum_type")
  @Override
  public Checksum.Type segmentChecksumType() {
    return segmentChecksumType;
  }

  @JsonProperty(value="backend_id")
  @Override
  public String backendId() {
    return backendId;
  }

  /**
   * The JSON key carries an "archive_" prefix that the accessor name lacks, so renaming one does
   * not rename the other.
   */
  @JsonProperty(value="archive_failure_threshold")
  @Override
  public int failureThreshold() {
    return failureThreshold;
  }

  @Override
  public String toString() {
    // The label is always "ArchiveConfig" and each property is printed in declaration order, with
    // null-free values guaranteed by build().
    return "ArchiveConfig{"
        + "archivePath=" + archivePath + ", "
        + "maxSegmentSize=" + maxSegmentSize + ", "
        + "segmentFilenamePrefix=" + segmentFilenamePrefix + ", "
        + "segmentCompressionType=" + segmentCompressionType + ", "
        + "metadataFilename=" + metadataFilename + ", "
        + "histogramBucketSize=" + histogramBucketSize + ", "
        + "restoreIndexBatchSize=" + restoreIndexBatchSize + ", "
        + "excludedStreams=" + excludedStreams + ", "
        + "segmentChecksumType=" + segmentChecksumType + ", "
        + "backendId=" + backendId + ", "
        + "failureThreshold=" + failureThreshold
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ArchiveConfig, not just this class, and compares through the other side's
    // accessors, so a different ArchiveConfig implementation holding the same values is equal.
    // Fields are dereferenced without null checks because build() guarantees they are set.
    if (o instanceof ArchiveConfig) {
      ArchiveConfig that = (ArchiveConfig) o;
      return this.archivePath.equals(that.archivePath())
          && this.maxSegmentSize == that.maxSegmentSize()
          && this.segmentFilenamePrefix.equals(that.segmentFilenamePrefix())
          && this.segmentCompressionType.equals(that.segmentCompressionType())
          && this.metadataFilename.equals(that.metadataFilename())
          && this.histogramBucketSize == that.histogramBucketSize()
          && this.restoreIndexBatchSize == that.restoreIndexBatchSize()
          && this.excludedStreams.equals(that.excludedStreams())
          && this.segmentChecksumType.equals(that.segmentChecksumType())
          && this.backendId.equals(that.backendId())
          && this.failureThreshold == that.failureThreshold();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each property in the same order as equals, multiplies by 1000003 and
    // XORs in that property's hash, letting int overflow wrap. Longs are folded by XORing the high
    // and low 32 bits; for maxSegmentSize = 2^32 + 5 that gives 1 ^ (2^32 + 5) = 2^32 + 4, which
    // the int cast truncates to 4.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.archivePath.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((this.maxSegmentSize >>> 32) ^ this.maxSegmentSize);
    h$ *= 1000003;
    h$ ^= this.segmentFilenamePrefix.hashCode();
    h$ *= 1000003;
    h$ ^= this.segmentCompressionType.hashCode();
    h$ *= 1000003;
    h$ ^= this.metadataFilename.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((this.histogramBucketSize >>> 32) ^ this.histogramBucketSize);
    h$ *= 1000003;
    h$ ^= this.restoreIndexBatchSize;
    h$ *= 1000003;
    h$ ^= this.excludedStreams.hashCode();
    h$ *= 1000003;
    h$ ^= this.segmentChecksumType.hashCode();
    h$ *= 1000003;
    h$ ^= this.backendId.hashCode();
    h$ *= 1000003;
    h$ ^= this.failureThreshold;
    return h$;
  }

  @Override
  public ArchiveConfig.Builder toBuilder() {
    return new AutoValue_ArchiveConfig.Builder(this);
  }

  /**
   * Primitive properties are held boxed (Long, Integer) so that null can mean "never set", which
   * build() reports as missing.
   */
  static final class Builder extends ArchiveConfig.Builder {
    private String archivePath;
    private Long maxSegmentSize;
    private String segmentFilenamePrefix;
    private CompressionType segmentCompressionType;
    private String metadataFilename;
    private Long histogramBucketSize;
    private Integer restoreIndexBatchSize;
    /**
     * excludedStreams is held either as a finished set or as this mutable builder. After
     * excludedStreamsBuilder() has run, only the builder is non-null.
     */
    private ImmutableSet.Builder<String> excludedStreamsBuilder$;
    private ImmutableSet<String> excludedStreams;
    private Checksum.Type segmentChecksumType;
    private String backendId;
    private Integer failureThreshold;
    Builder() {
    }
    /**
     * Copies every property from an existing config. The excluded streams are kept as the finished
     * set, and the mutable builder stays null until someone asks for it.
     */
    private Builder(ArchiveConfig source) {
      this.archivePath = source.archivePath();
      this.maxSegmentSize = source.maxSegmentSize();
      this.segmentFilenamePrefix = source.segmentFilenamePrefix();
      this.segmentCompressionType = source.segmentCompressionType();
      this.metadataFilename = source.metadataFilename();
      this.histogramBucketSize = source.histogramBucketSize();
      this.restoreIndexBatchSize = source.restoreIndexBatchSize();
      this.excludedStreams = source.excludedStreams();
      this.segmentChecksumType = source.segmentChecksumType();
      this.backendId = source.backendId();
      this.failureThreshold = source.failureThreshold();
    }

    @Override
    public ArchiveConfig.Builder archivePath(String archivePath) {
      if (archivePath == null) {
        throw new NullPointerException("Null archivePath");
      }
      this.archivePath = archivePath;
      return this;
    }
    @Override
    public ArchiveConfig.Builder maxSegmentSize(long maxSegmentSize) {
      this.maxSegmentSize = maxSegmentSize;
      return this;
    }
    @Override
    public ArchiveConfig.Builder segmentFilenamePrefix(String segmentFilenamePrefix) {
      if (segmentFilenamePrefix == null) {
        throw new NullPointerException("Null segmentFilenamePrefix");
      }
      this.segmentFilenamePrefix = segmentFilenamePrefix;
      return this;
    }
    @Override
    public ArchiveConfig.Builder segmentCompressionType(CompressionType segmentCompressionType) {
      if (segmentCompressionType == null) {
        throw new NullPointerException("Null segmentCompressionType");
      }
      this.segmentCompressionType = segmentCompressionType;
      return this;
    }
    @Override
    public ArchiveConfig.Builder metadataFilename(String metadataFilename) {
      if (metadataFilename == null) {
        throw new NullPointerException("Null metadataFilename");
      }
      this.metadataFilename = metadataFilename;
      return this;
    }
    @Override
    public ArchiveConfig.Builder histogramBucketSize(long histogramBucketSize) {
      this.histogramBucketSize = histogramBucketSize;
      return this;
    }
    @Override
    public ArchiveConfig.Builder restoreIndexBatchSize(int restoreIndexBatchSize) {
      this.restoreIndexBatchSize = restoreIndexBatchSize;
      return this;
    }
    @Override
    ImmutableSet.Builder<String> excludedStreamsBuilder() {
      // Creates the builder on first use. If a finished set already exists, for example from
      // toBuilder(), its elements seed the builder and the set is cleared so build() reads only
      // the builder. Later calls return the same builder, so additions accumulate.
      if (excludedStreamsBuilder$ == null) {
        if (excludedStreams == null) {
          excludedStreamsBuilder$ = ImmutableSet.builder();
        } else {
          excludedStreamsBuilder$ = ImmutableSet.builder();
          excludedStreamsBuilder$.addAll(excludedStreams);
          excludedStreams = null;
        }
      }
      return excludedStreamsBuilder$;
    }
    @Override
    public ArchiveConfig.Builder segmentChecksumType(Checksum.Type segmentChecksumType) {
      if (segmentChecksumType == null) {
        throw new NullPointerException("Null segmentChecksumType");
      }
      this.segmentChecksumType = segmentChecksumType;
      return this;
    }
    @Override
    public ArchiveConfig.Builder backendId(String backendId) {
      if (backendId == null) {
        throw new NullPointerException("Null backendId");
      }
      this.backendId = backendId;
      return this;
    }
    @Override
    public ArchiveConfig.Builder failureThreshold(int failureThreshold) {
      this.failureThreshold = failureThreshold;
      return this;
    }
    @Override
    public ArchiveConfig build() {
      // The builder takes precedence over a finished set, and an empty set fills in when neither
      // exists, so excludedStreams is the one property that is never reported missing.
      if (excludedStreamsBuilder$ != null) {
        excludedStreams = excludedStreamsBuilder$.build();
      } else if (excludedStreams == null) {
        excludedStreams = ImmutableSet.of();
      }
      // Each unset property appends its name with a leading space, so a single exception lists
      // every gap at once. For example, with only archivePath and backendId unset, the message is
      // "Missing required properties: archivePath backendId".
      String missing = "";
      if (archivePath == null) {
        missing += " archivePath";
      }
      if (maxSegmentSize == null) {
        missing += " maxSegmentSize";
      }
      if (segmentFilenamePrefix == null) {
        missing += " segmentFilenamePrefix";
      }
      if (segmentCompressionType == null) {
        missing += " segmentCompressionType";
      }
      if (metadataFilename == null) {
        missing += " metadataFilename";
      }
      if (histogramBucketSize == null) {
        missing += " histogramBucketSize";
      }
      if (restoreIndexBatchSize == null) {
        missing += " restoreIndexBatchSize";
      }
      if (segmentChecksumType == null) {
        missing += " segmentChecksumType";
      }
      if (backendId == null) {
        missing += " backendId";
      }
      if (failureThreshold == null) {
        missing += " failureThreshold";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxing the Long and Integer fields here cannot hit null because the missing check above
      // would already have thrown.
      return new AutoValue_ArchiveConfig(
          this.archivePath,
          this.maxSegmentSize,
          this.segmentFilenamePrefix,
          this.segmentCompressionType,
          this.metadataFilename,
          this.histogramBucketSize,
          this.restoreIndexBatchSize,
          this.excludedStreams,
          this.segmentChecksumType,
          this.backendId,
          this.failureThreshold);
    }
  }

}
