/*
 * Concrete immutable implementation of ArchiveConfigDTOV4, together with the builder that produces
 * it. The builder holds each property in a nullable field, with primitives boxed so that unset can
 * be told apart from zero. Its autoBuild() turns these fields into a finished object after
 * checking that every required property is set. The value class stores the thirteen properties in
 * final fields, returns them from the annotated accessors that Jackson reads, and bases equals,
 * hashCode and toString on all of them.
 */
package org.zennoren.plugins.archive.config.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

final class AutoValue_ArchiveConfigDTOV4 extends ArchiveConfigDTOV4 {

  private final String v;
  private final String archivePath;
  private final long maxSegmentSize;
  private final String segmentFilenamePrefix;
  private final String segmentCompressionType;
  private final String metadataFilename;
  private final long histogramBucketSize;
  private final int restoreIndexBatchSize;
  private final ImmutableSet<String> excludedStreams;
  private final String segmentChecksumType;
  private final String backendId;
  private final int failureThreshold;
  private final int retentionTime;

  /**
   * Private, so instances come only from autoBuild(), which has already rejected every null. No
   * check is repeated here, and the set is stored as given.
   */
  private AutoValue_ArchiveConfigDTOV4(
      String v,
      String archivePath,
      long maxSegmentSize,
      String segmentFilenamePrefix,
      String segmentCompressionType,
      String metadataFilename,
      long histogramBucketSize,
      int restoreIndexBatchSize,
      ImmutableSet<String> excludedStreams,
      String segmentChecksumType,
      String backendId,
      int failureThreshold,
      int retentionTime) {
    this.v = v;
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
    this.retentionTime = retentionTime;
  }

  /**
   * Each override repeats its JSON key as a literal that matches the constant of the same property
   * in ArchiveConfigDTOV4.
   */
  @Override
  @JsonProperty("v")
  public String v() {
    return v;
  }

  @Override
  @JsonProperty("archive_path")
  public String archivePath() {
    return archivePath;
  }

  @Override
  @JsonProperty("max_segment_size")
  public long maxSegmentSize() {
    return maxSegmentSize;
  }

  @Override
  @JsonProperty("segment_filename_prefix")
  public String segmentFilenamePrefix() {
    return segmentFilenamePrefix;
  }

  @Override
  @JsonProperty("segment_compression_type")
  public String segmentCompressionType() {
    return segmentCompressionType;
  }

  @Override
  @JsonProperty("metadata_filename")
  public String metadataFilename() {
    return metadataFilename;
  }

  @Override
  @JsonProperty("histogram_bucket_size")
  public long histogramBucketSize() {
    return histogramBucketSize;
  }

  @Override
  @JsonProperty("restore_index_batch_size")
  public int restoreIndexBatchSize() {
    return restoreIndexBatchSize;
  }

  @Override
  @JsonProperty("excluded_streams")
  public ImmutableSet<String> excludedStreams() {
    return excludedStreams;
  }

  @Override
  @JsonProperty("segment_checksum_type")
  public String segmentChecksumType() {
    return segmentChecksumType;
  }

  @Override
  @JsonProperty("backend_id")
  public String backendId() {
    return backendId;
  }

  @Override
  @JsonProperty("archive_failure_threshold")
  public int failureThreshold() {
    return failureThreshold;
  }

  @Override
  @JsonProperty("retention_time")
  public int retentionTime() {
    return retentionTime;
  }

  /**
   * Lists every property, with excludedStreams shown through the set's own toString, and masks
   * none of the values.
   */
  @Override
  public String toString() {
    return "ArchiveConfigDTOV4{"
        + "v=" + v + ", "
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
        + "failureThreshold=" + failureThreshold + ", "
        + "retentionTime=" + retentionTime
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ArchiveConfigDTOV4 and reads the other side through its accessors, so a
    // different subclass holding equal values also compares equal. Fields are dereferenced without
    // null checks, which holds because the builder rejects null for every reference property and
    // always supplies a set.
    if (o instanceof ArchiveConfigDTOV4) {
      ArchiveConfigDTOV4 that = (ArchiveConfigDTOV4) o;
      return this.v.equals(that.v())
          && this.archivePath.equals(that.archivePath())
          && this.maxSegmentSize == that.maxSegmentSize()
          && this.segmentFilenamePrefix.equals(that.segmentFilenamePrefix())
          && this.segmentCompressionType.equals(that.segmentCompressionType())
          && this.metadataFilename.equals(that.metadataFilename())
          && this.histogramBucketSize == that.histogramBucketSize()
          && this.restoreIndexBatchSize == that.restoreIndexBatchSize()
          && this.excludedStreams.equals(that.excludedStreams())
          && this.segmentChecksumType.equals(that.segmentChecksumType())
          && this.backendId.equals(that.backendId())
          && this.failureThreshold == that.failureThreshold()
          && this.retentionTime == that.retentionTime();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property in declaration order multiplies by 1000003 and XORs in
    // that property's hash, so objects that are equal by equals() get equal hashes. Int overflow
    // wraps silently.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= v.hashCode();
    h$ *= 1000003;
    h$ ^= archivePath.hashCode();
    h$ *= 1000003;
    // Folds the long into an int by XORing its high and low halves, the same result as
    // Long.hashCode. For 2^32 + 5 this is 1 ^ (2^32 + 5), whose low 32 bits are 4.
    h$ ^= (int) ((maxSegmentSize >>> 32) ^ maxSegmentSize);
    h$ *= 1000003;
    h$ ^= segmentFilenamePrefix.hashCode();
    h$ *= 1000003;
    h$ ^= segmentCompressionType.hashCode();
    h$ *= 1000003;
    h$ ^= metadataFilename.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((histogramBucketSize >>> 32) ^ histogramBucketSize);
    h$ *= 1000003;
    h$ ^= restoreIndexBatchSize;
    h$ *= 1000003;
    h$ ^= excludedStreams.hashCode();
    h$ *= 1000003;
    h$ ^= segmentChecksumType.hashCode();
    h$ *= 1000003;
    h$ ^= backendId.hashCode();
    h$ *= 1000003;
    h$ ^= failureThreshold;
    h$ *= 1000003;
    h$ ^= retentionTime;
    return h$;
  }

  /**
   * Holds its state in plain mutable fields with no synchronization.
   */
  static final class Builder extends ArchiveConfigDTOV4.Builder {
    private String v;
    private String archivePath;
    /**
     * Boxed so that null means the setter was never called; with a primitive field an unset size
     * would read as 0 and pass the check in autoBuild().
     */
    private Long maxSegmentSize;
    private String segmentFilenamePrefix;
    private String segmentCompressionType;
    private String metadataFilename;
    private Long histogramBucketSize;
    private Integer restoreIndexBatchSize;
    /**
     * Collects added streams until autoBuild(); it stays null until excludedStreamsBuilder() is
     * first called.
     */
    private ImmutableSet.Builder<String> excludedStreamsBuilder$;
    private ImmutableSet<String> excludedStreams;
    private String segmentChecksumType;
    private String backendId;
    private Integer failureThreshold;
    private Integer retentionTime;
    Builder() {
    }
    @Override
    public ArchiveConfigDTOV4.Builder v(String v) {
      // Reference setters fail at once on null, so a JSON null for one of these keys fails inside
      // the setter during reading, before build() runs.
      if (v == null) {
        throw new NullPointerException("Null v");
      }
      this.v = v;
      return this;
    }
    @Override
    public ArchiveConfigDTOV4.Builder archivePath(String archivePath) {
      if (archivePath == null) {
        throw new NullPointerException("Null archivePath");
      }
      this.archivePath = archivePath;
      return this;
    }
    /**
     * Primitive setters accept any value, including zero or negative, and neither they nor
     * autoBuild() check a range.
     */
    @Override
    public ArchiveConfigDTOV4.Builder maxSegmentSize(long maxSegmentSize) {
      this.maxSegmentSize = maxSegmentSize;
      return this;
    }
    @Override
    public ArchiveConfigDTOV4.Builder segmentFilenamePrefix(String segmentFilenamePrefix) {
      if (segmentFilenamePrefix == null) {
        throw new NullPointerException("Null segmentFilenamePrefix");
      }
      this.segmentFilenamePrefix = segmentFilenamePrefix;
      return this;
    }
    @Override
    public ArchiveConfigDTOV4.Builder segmentCompressionType(String segmentCompressionType) {
      if (segmentCompressionType == null) {
        throw new NullPointerException("Null segmentCompressionType");
      }
      this.segmentCompressionType = segmentCompressionType;
      return this;
    }
    @Override
    public ArchiveConfigDTOV4.Builder metadataFilename(String metadataFilename) {
      if (metadataFilename == null) {
        throw new NullPointerException("Null metadataFilename");
      }
      this.metadataFilename = metadataFilename;
      return this;
    }
    @Override
    public ArchiveConfigDTOV4.Builder histogramBucketSize(long histogramBucketSize) {
      this.histogramBucketSize = histogramBucketSize;
      return this;
    }
    @Override
    public ArchiveConfigDTOV4.Builder restoreIndexBatchSize(int restoreIndexBatchSize) {
      this.restoreIndexBatchSize = restoreIndexBatchSize;
      return this;
    }
    /**
     * Returns the same builder on every call, so repeated addExcludedStreams calls add to one set.
     */
    @Override
    ImmutableSet.Builder<String> excludedStreamsBuilder() {
      if (excludedStreamsBuilder$ == null) {
        excludedStreamsBuilder$ = ImmutableSet.builder();
      }
      return excludedStreamsBuilder$;
    }
    @Override
    public ArchiveConfigDTOV4.Builder segmentChecksumType(String segmentChecksumType) {
      if (segmentChecksumType == null) {
        throw new NullPointerException("Null segmentChecksumType");
      }
      this.segmentChecksumType = segmentChecksumType;
      return this;
    }
    @Override
    public ArchiveConfigDTOV4.Builder backendId(String backendId) {
      if (backendId == null) {
        throw new NullPointerException("Null backendId");
      }
      this.backendId = backendId;
      return this;
    }
    @Override
    public ArchiveConfigDTOV4.Builder failureThreshold(int failureThreshold) {
      this.failureThreshold = failureThreshold;
      return this;
    }
    @Override
    public ArchiveConfigDTOV4.Builder retentionTime(int retentionTime) {
      this.retentionTime = retentionTime;
      return this;
    }
    @Override
    ArchiveConfigDTOV4 autoBuild() {
      // Streams added through the set builder are used when present. If none were ever added, the
      // result is an empty set, so excludedStreams is never reported missing.
      if (excludedStreamsBuilder$ != null) {
        excludedStreams = excludedStreamsBuilder$.build();
      } else if (excludedStreams == null) {
        excludedStreams = ImmutableSet.of();
      }
      // Collects the name of every unset required property before throwing, so one exception
      // reports them all. For example, with archivePath and backendId unset the message reads
      // "Missing required properties: archivePath backendId".
      String missing = "";
      if (v == null) {
        missing += " v";
      }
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
      if (retentionTime == null) {
        missing += " retentionTime";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxes the Long and Integer fields into the constructor's primitive parameters, which is
      // safe because the checks above have ruled out null for each of them.
      return new AutoValue_ArchiveConfigDTOV4(
          this.v,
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
          this.failureThreshold,
          this.retentionTime);
    }
  }

}
