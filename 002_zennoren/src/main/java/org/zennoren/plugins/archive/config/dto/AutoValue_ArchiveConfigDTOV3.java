/*
 * Holds nine archive settings, including a set of excluded stream names, as one immutable value
 * with snake_case JSON names and value semantics. The nested Builder rejects null strings at set
 * time and tracks the three numeric settings in a bit mask. It builds the excluded set lazily
 * through a Guava ImmutableSet.Builder. autoBuild first settles that set, which is an empty set if
 * nothing was added, then either constructs the value or throws naming every required setting
 * still missing. equals and hashCode cover all nine fields.
 */
package org.zennoren.plugins.archive.config.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import org.jspecify.annotations.Nullable;

/**
 * Equality accepts any ArchiveConfigDTOV3, not only this class, when all nine accessor values
 * match.
 */
final class AutoValue_ArchiveConfigDTOV3 extends ArchiveConfigDTOV3 {

  private final String v;

  private final String archivePath;

  private final long maxSegmentSize;

  private final String segmentFilenamePrefix;

  private final String segmentCompressionType;

  private final String metadataFilename;

  private final long histogramBucketSize;

  private final int restoreIndexBatchSize;

  private final ImmutableSet<String> excludedStreams;

  /**
   * No checks here; autoBuild guarantees non-null strings, all numeric settings given, and a
   * non-null excludedStreams.
   */
  private AutoValue_ArchiveConfigDTOV3(
      String v,
      String archivePath,
      long maxSegmentSize,
      String segmentFilenamePrefix,
      String segmentCompressionType,
      String metadataFilename,
      long histogramBucketSize,
      int restoreIndexBatchSize,
      ImmutableSet<String> excludedStreams) {
    this.v = v;
    this.archivePath = archivePath;
    this.maxSegmentSize = maxSegmentSize;
    this.segmentFilenamePrefix = segmentFilenamePrefix;
    this.segmentCompressionType = segmentCompressionType;
    this.metadataFilename = metadataFilename;
    this.histogramBucketSize = histogramBucketSize;
    this.restoreIndexBatchSize = restoreIndexBatchSize;
    this.excludedStreams = excludedStreams;
  }

  @JsonProperty("v")
  @Override
  public String v() {
    return v;
  }

  @JsonProperty("archive_path")
  @Override
  public String archivePath() {
    return archivePath;
  }

  @JsonProperty("max_segment_size")
  @Override
  public long maxSegmentSize() {
    return maxSegmentSize;
  }

  @JsonProperty("segment_filename_prefix")
  @Override
  public String segmentFilenamePrefix() {
    return segmentFilenamePrefix;
  }

  @JsonProperty("segment_compression_type")
  @Override
  public String segmentCompressionType() {
    return segmentCompressionType;
  }

  @JsonProperty("metadata_filename")
  @Override
  public String metadataFilename() {
    return metadataFilename;
  }

  /**
   * The JSON key here is "histogram_bucket_size"; a V2 config uses "source_histogram_bucket_size"
   * for the matching setting, so the two shapes are not read with each other's keys.
   */
  @JsonProperty("histogram_bucket_size")
  @Override
  public long histogramBucketSize() {
    return histogramBucketSize;
  }

  @JsonProperty("restore_index_batch_size")
  @Override
  public int restoreIndexBatchSize() {
    return restoreIndexBatchSize;
  }

  @JsonProperty("excluded_streams")
  @Override
  public ImmutableSet<String> excludedStreams() {
    return excludedStreams;
  }

  @Override
  public String toString() {
    return "ArchiveConfigDTOV3{"
        + "v=" + v + ", "
        + "archivePath=" + archivePath + ", "
        + "maxSegmentSize=" + maxSegmentSize + ", "
        + "segmentFilenamePrefix=" + segmentFilenamePrefix + ", "
        + "segmentCompressionType=" + segmentCompressionType + ", "
        + "metadataFilename=" + metadataFilename + ", "
        + "histogramBucketSize=" + histogramBucketSize + ", "
        + "restoreIndexBatchSize=" + restoreIndexBatchSize + ", "
        + "excludedStreams=" + excludedStreams
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveConfigDTOV3) {
      ArchiveConfigDTOV3 that = (ArchiveConfigDTOV3) o;
      // excludedStreams is compared with Set equality, so two values whose sets hold the same
      // names in a different insertion order are still equal.
      return this.v.equals(that.v())
          && this.archivePath.equals(that.archivePath())
          && this.maxSegmentSize == that.maxSegmentSize()
          && this.segmentFilenamePrefix.equals(that.segmentFilenamePrefix())
          && this.segmentCompressionType.equals(that.segmentCompressionType())
          && this.metadataFilename.equals(that.metadataFilename())
          && this.histogramBucketSize == that.histogramBucketSize()
          && this.restoreIndexBatchSize == that.restoreIndexBatchSize()
          && this.excludedStreams.equals(that.excludedStreams());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.v.hashCode();
    h$ *= 1000003;
    h$ ^= this.archivePath.hashCode();
    h$ *= 1000003;
    // A long is folded as high 32 bits XOR low 32 bits, matching Long.hashCode; e.g. 2^32+1 folds
    // to 0.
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
    // Set hash codes sum element hashes, so they ignore order, which keeps hashCode consistent
    // with the order-blind equals above.
    h$ ^= this.excludedStreams.hashCode();
    return h$;
  }

  static final class Builder extends ArchiveConfigDTOV3.Builder {
    private String v;
    private String archivePath;
    private long maxSegmentSize;
    private String segmentFilenamePrefix;
    private String segmentCompressionType;
    private String metadataFilename;
    private long histogramBucketSize;
    private int restoreIndexBatchSize;
    /**
     * The lazily created builder and the final set are kept separately; excludedStreams is only
     * assigned inside autoBuild.
     */
    private ImmutableSet.Builder<String> excludedStreamsBuilder$;
    private ImmutableSet<String> excludedStreams;
    /**
     * Bit 1 marks maxSegmentSize, 2 histogramBucketSize and 4 restoreIndexBatchSize; 7 means all
     * three were set, since 0 alone cannot show absence for a primitive.
     */
    private byte setFlags;
    @Override
    public ArchiveConfigDTOV3.Builder v(String v) {
      if (v == null) {
        throw new NullPointerException("Null v");
      }
      this.v = v;
      return this;
    }
    @Override
    public ArchiveConfigDTOV3.Builder archivePath(String archivePath) {
      if (archivePath == null) {
        throw new NullPointerException("Null archivePath");
      }
      this.archivePath = archivePath;
      return this;
    }
    @Override
    public ArchiveConfigDTOV3.Builder maxSegmentSize(long maxSegmentSize) {
      this.maxSegmentSize = maxSegmentSize;
      this.setFlags |= 1;
      return this;
    }
    @Override
    public ArchiveConfigDTOV3.Builder segmentFilenamePrefix(String segmentFilenamePrefix) {
      if (segmentFilenamePrefix == null) {
        throw new NullPointerException("Null segmentFilenamePrefix");
      }
      this.segmentFilenamePrefix = segmentFilenamePrefix;
      return this;
    }
    @Override
    public ArchiveConfigDTOV3.Builder segmentCompressionType(String segmentCompressionType) {
      if (segmentCompressionType == null) {
        throw new NullPointerException("Null segmentCompressionType");
      }
      this.segmentCompressionType = segmentCompressionType;
      return this;
    }
    @Override
    public ArchiveConfigDTOV3.Builder metadataFilename(String metadataFilename) {
      if (metadataFilename == null) {
        throw new NullPointerException("Null metadataFilename");
      }
      this.metadataFilename = metadataFilename;
      return this;
    }
    @Override
    public ArchiveConfigDTOV3.Builder histogramBucketSize(long histogramBucketSize) {
      this.histogramBucketSize = histogramBucketSize;
      this.setFlags |= 2;
      return this;
    }
    @Override
    public ArchiveConfigDTOV3.Builder restoreIndexBatchSize(int restoreIndexBatchSize) {
      this.restoreIndexBatchSize = restoreIndexBatchSize;
      this.setFlags |= 4;
      return this;
    }
    @Override
    ImmutableSet.Builder<String> excludedStreamsBuilder() {
      if (excludedStreamsBuilder$ == null) {
      excludedStreamsBuilder$ = ImmutableSet.builder();
      }
      return excludedStreamsBuilder$;
    }
    @Override
    ArchiveConfigDTOV3 autoBuild() {
      // The set is settled before the required-field check. A builder that was ever requested
      // wins, even if nothing was added to it, giving an empty set. Otherwise an empty set is
      // used, so excludedStreams is never null and is not among the required names.
      if (excludedStreamsBuilder$ != null) {
      excludedStreams = excludedStreamsBuilder$.build();
      } else if (excludedStreams == null) {
      excludedStreams = ImmutableSet.of();
      }
      // Succeeds only with all three mask bits set and every string non-null; excludedStreams
      // needs no check because the step above always fills it.
      if (this.setFlags == 7
          && this.v != null
          && this.archivePath != null
          && this.segmentFilenamePrefix != null
          && this.segmentCompressionType != null
          && this.metadataFilename != null) {
        return new AutoValue_ArchiveConfigDTOV3(
            this.v,
            this.archivePath,
            this.maxSegmentSize,
            this.segmentFilenamePrefix,
            this.segmentCompressionType,
            this.metadataFilename,
            this.histogramBucketSize,
            this.restoreIndexBatchSize,
            this.excludedStreams);
      }
      // Error path lists each missing required setting with a leading space, e.g. only
      // histogramBucketSize unset gives "Missing required properties: histogramBucketSize";
      // excludedStreams never appears because it defaults to empty.
      StringBuilder missing = new StringBuilder();
      if (this.v == null) {
        missing.append(" v");
      }
      if (this.archivePath == null) {
        missing.append(" archivePath");
      }
      if ((this.setFlags & 1) == 0) {
        missing.append(" maxSegmentSize");
      }
      if (this.segmentFilenamePrefix == null) {
        missing.append(" segmentFilenamePrefix");
      }
      if (this.segmentCompressionType == null) {
        missing.append(" segmentCompressionType");
      }
      if (this.metadataFilename == null) {
        missing.append(" metadataFilename");
      }
      if ((this.setFlags & 2) == 0) {
        missing.append(" histogramBucketSize");
      }
      if ((this.setFlags & 4) == 0) {
        missing.append(" restoreIndexBatchSize");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
