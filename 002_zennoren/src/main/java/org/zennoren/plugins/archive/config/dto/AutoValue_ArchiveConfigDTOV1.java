/*
 * Implements the version 1 settings type with final fields, value-based equals and hashCode, and a
 * mutable Builder that records which values were given. The Builder's setters reject null strings
 * at once and mark primitive fields in a bit mask; autoBuild() checks both before calling the
 * private constructor, so every instance has all seven values and no null strings. That guarantee
 * is what lets equals() and hashCode() call methods on the string fields without null checks.
 */
package org.zennoren.plugins.archive.config.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_ArchiveConfigDTOV1 extends ArchiveConfigDTOV1 {

  private final String v;

  private final String archivePath;

  private final long maxSegmentSize;

  private final String segmentFilenamePrefix;

  private final String metadataFilename;

  private final long sourceHistogramBucketSize;

  private final int restoreIndexBatchSize;

  /**
   * Private, so the only route to an instance is Builder.autoBuild() after its required-property
   * check.
   */
  private AutoValue_ArchiveConfigDTOV1(
      String v,
      String archivePath,
      long maxSegmentSize,
      String segmentFilenamePrefix,
      String metadataFilename,
      long sourceHistogramBucketSize,
      int restoreIndexBatchSize) {
    this.v = v;
    this.archivePath = archivePath;
    this.maxSegmentSize = maxSegmentSize;
    this.segmentFilenamePrefix = segmentFilenamePrefix;
    this.metadataFilename = metadataFilename;
    this.sourceHistogramBucketSize = sourceHistogramBucketSize;
    this.restoreIndexBatchSize = restoreIndexBatchSize;
  }

  @JsonProperty(FIELD_VERSION)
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

  @JsonProperty("metadata_filename")
  @Override
  public String metadataFilename() {
    return metadataFilename;
  }

  @JsonProperty("source_histogram_bucket_size")
  @Override
  public long sourceHistogramBucketSize() {
    return sourceHistogramBucketSize;
  }

  @JsonProperty("restore_index_batch_size")
  @Override
  public int restoreIndexBatchSize() {
    return restoreIndexBatchSize;
  }

  @Override
  public String toString() {
    return "ArchiveConfigDTOV1{"
        + "v=" + v + ", "
        + "archivePath=" + archivePath + ", "
        + "maxSegmentSize=" + maxSegmentSize + ", "
        + "segmentFilenamePrefix=" + segmentFilenamePrefix + ", "
        + "metadataFilename=" + metadataFilename + ", "
        + "sourceHistogramBucketSize=" + sourceHistogramBucketSize + ", "
        + "restoreIndexBatchSize=" + restoreIndexBatchSize
        + "}";
  }

  /**
   * Accepts any ArchiveConfigDTOV1, not just this class, and reads the other side through its
   * accessors; strings compare by equals(), numbers by ==.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveConfigDTOV1) {
      ArchiveConfigDTOV1 that = (ArchiveConfigDTOV1) o;
      return this.v.equals(that.v())
          && this.archivePath.equals(that.archivePath())
          && this.maxSegmentSize == that.maxSegmentSize()
          && this.segmentFilenamePrefix.equals(that.segmentFilenamePrefix())
          && this.metadataFilename.equals(that.metadataFilename())
          && this.sourceHistogramBucketSize == that.sourceHistogramBucketSize()
          && this.restoreIndexBatchSize == that.restoreIndexBatchSize();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and for each field multiplies by 1000003 then XORs in the field's hash, so field
    // order matters; equal objects give equal results since every compared field feeds in.
    int h = 1;
    h *= 1000003;
    h ^= this.v.hashCode();
    h *= 1000003;
    h ^= this.archivePath.hashCode();
    h *= 1000003;
    // Folds the long into an int by XORing its high and low 32 bits: 5 gives 5, while 4294967297
    // gives 4294967297 ^ 1 = 4294967296, whose low 32 bits are 0.
    h ^= (int) ((this.maxSegmentSize >>> 32) ^ this.maxSegmentSize);
    h *= 1000003;
    h ^= this.segmentFilenamePrefix.hashCode();
    h *= 1000003;
    h ^= this.metadataFilename.hashCode();
    h *= 1000003;
    h ^= (int) ((this.sourceHistogramBucketSize >>> 32) ^ this.sourceHistogramBucketSize);
    h *= 1000003;
    h ^= this.restoreIndexBatchSize;
    return h;
  }

  /**
   * Holds values while Jackson or callers fill them; strings stay null until set, which
   * autoBuild() treats as missing.
   */
  static final class Builder extends ArchiveConfigDTOV1.Builder {
    private @Nullable String v;
    private @Nullable String archivePath;
    private long maxSegmentSize;
    private @Nullable String segmentFilenamePrefix;
    private @Nullable String metadataFilename;
    private long sourceHistogramBucketSize;
    private int restoreIndexBatchSize;
    /**
     * Bit mask of which primitive values were set, since a long or int field has no null to mean
     * unset: bit 1 for maxSegmentSize, 2 for sourceHistogramBucketSize, 4 for
     * restoreIndexBatchSize.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public ArchiveConfigDTOV1.Builder v(String v) {
      // Fails at the setter with a NullPointerException, so a null is reported right away rather
      // than later as a missing property.
      if (v == null) {
        throw new NullPointerException("Null v");
      }
      this.v = v;
      return this;
    }
    @Override
    public ArchiveConfigDTOV1.Builder archivePath(String archivePath) {
      if (archivePath == null) {
        throw new NullPointerException("Null archivePath");
      }
      this.archivePath = archivePath;
      return this;
    }
    @Override
    public ArchiveConfigDTOV1.Builder maxSegmentSize(long maxSegmentSize) {
      this.maxSegmentSize = maxSegmentSize;
      // Records the call even when the value is 0, which the field alone could not tell apart from
      // never set.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ArchiveConfigDTOV1.Builder segmentFilenamePrefix(String segmentFilenamePrefix) {
      if (segmentFilenamePrefix == null) {
        throw new NullPointerException("Null segmentFilenamePrefix");
      }
      this.segmentFilenamePrefix = segmentFilenamePrefix;
      return this;
    }
    @Override
    public ArchiveConfigDTOV1.Builder metadataFilename(String metadataFilename) {
      if (metadataFilename == null) {
        throw new NullPointerException("Null metadataFilename");
      }
      this.metadataFilename = metadataFilename;
      return this;
    }
    @Override
    public ArchiveConfigDTOV1.Builder sourceHistogramBucketSize(long sourceHistogramBucketSize) {
      this.sourceHistogramBucketSize = sourceHistogramBucketSize;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public ArchiveConfigDTOV1.Builder restoreIndexBatchSize(int restoreIndexBatchSize) {
      this.restoreIndexBatchSize = restoreIndexBatchSize;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    ArchiveConfigDTOV1 autoBuild() {
      // 7 is 1 | 2 | 4, so any unset primitive or any null string sends control to the error path;
      // for example, setting only maxSegmentSize and restoreIndexBatchSize leaves set$0 at 5, and
      // 5 & 2 == 0 flags sourceHistogramBucketSize.
      if (set$0 != 7
          || this.v == null
          || this.archivePath == null
          || this.segmentFilenamePrefix == null
          || this.metadataFilename == null) {
        // Collects every missing name before throwing, each with a leading space, so one failure
        // lists them all, e.g. "Missing required properties: archivePath restoreIndexBatchSize".
        StringBuilder missing = new StringBuilder();
        if (this.v == null) {
          missing.append(" v");
        }
        if (this.archivePath == null) {
          missing.append(" archivePath");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" maxSegmentSize");
        }
        if (this.segmentFilenamePrefix == null) {
          missing.append(" segmentFilenamePrefix");
        }
        if (this.metadataFilename == null) {
          missing.append(" metadataFilename");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" sourceHistogramBucketSize");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" restoreIndexBatchSize");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Reached only when all seven values are present, so the instance never carries a null
      // string.
      return new AutoValue_ArchiveConfigDTOV1(
          this.v,
          this.archivePath,
          this.maxSegmentSize,
          this.segmentFilenamePrefix,
          this.metadataFilename,
          this.sourceHistogramBucketSize,
          this.restoreIndexBatchSize);
    }
  }

}
