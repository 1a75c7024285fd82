/*
 * Holds eight archive settings as one immutable value and gives it value semantics and JSON names.
 * The nested Builder gathers the settings one call at a time. It rejects null strings as soon as
 * they are set and records which numeric settings were given in a bit mask. Its autoBuild then
 * either calls the private constructor with every field or throws an error naming each setting
 * still missing. The accessors carry the snake_case JSON keys, and equals and hashCode cover all
 * eight fields, so two instances built from the same settings are interchangeable as map or set
 * keys.
 */
package org.zennoren.plugins.archive.config.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Equality is checked against the base type ArchiveConfigDTOV2 rather than this class, so any
 * ArchiveConfigDTOV2 whose accessors return the same eight values compares equal.
 */
final class AutoValue_ArchiveConfigDTOV2 extends ArchiveConfigDTOV2 {

  private final String v;

  private final String archivePath;

  private final long maxSegmentSize;

  private final String segmentFilenamePrefix;

  private final String segmentCompressionType;

  private final String metadataFilename;

  private final long sourceHistogramBucketSize;

  private final int restoreIndexBatchSize;

  /**
   * No null checks happen here; the only caller is Builder.autoBuild, which has already checked
   * every string field and the numeric bit mask.
   */
  private AutoValue_ArchiveConfigDTOV2(
      String v,
      String archivePath,
      long maxSegmentSize,
      String segmentFilenamePrefix,
      String segmentCompressionType,
      String metadataFilename,
      long sourceHistogramBucketSize,
      int restoreIndexBatchSize) {
    this.v = v;
    this.archivePath = archivePath;
    this.maxSegmentSize = maxSegmentSize;
    this.segmentFilenamePrefix = segmentFilenamePrefix;
    this.segmentCompressionType = segmentCompressionType;
    this.metadataFilename = metadataFilename;
    this.sourceHistogramBucketSize = sourceHistogramBucketSize;
    this.restoreIndexBatchSize = restoreIndexBatchSize;
  }

  /**
   * The JSON key strings differ from the Java names, so changing one alters the serialized form
   * that stored configs are read and written with.
   */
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
    // Fields print in declaration order under the base type's name, so output looks the same
    // whatever the concrete class is.
    return "ArchiveConfigDTOV2{"
        + "v=" + v + ", "
        + "archivePath=" + archivePath + ", "
        + "maxSegmentSize=" + maxSegmentSize + ", "
        + "segmentFilenamePrefix=" + segmentFilenamePrefix + ", "
        + "segmentCompressionType=" + segmentCompressionType + ", "
        + "metadataFilename=" + metadataFilename + ", "
        + "sourceHistogramBucketSize=" + sourceHistogramBucketSize + ", "
        + "restoreIndexBatchSize=" + restoreIndexBatchSize
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveConfigDTOV2) {
      ArchiveConfigDTOV2 that = (ArchiveConfigDTOV2) o;
      // The strings are compared with equals without a null guard, which holds only because the
      // builder never lets a null string reach the constructor.
      return this.v.equals(that.v())
          && this.archivePath.equals(that.archivePath())
          && this.maxSegmentSize == that.maxSegmentSize()
          && this.segmentFilenamePrefix.equals(that.segmentFilenamePrefix())
          && this.segmentCompressionType.equals(that.segmentCompressionType())
          && this.metadataFilename.equals(that.metadataFilename())
          && this.sourceHistogramBucketSize == that.sourceHistogramBucketSize()
          && this.restoreIndexBatchSize == that.restoreIndexBatchSize();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and then XOR-ing in the field's hash, so
    // field order matters and the result agrees with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.v.hashCode();
    h$ *= 1000003;
    h$ ^= this.archivePath.hashCode();
    h$ *= 1000003;
    // A long is folded to an int as high half XOR low half; for 2^32+1 that is 1 XOR (2^32+1) =
    // 2^32, which casts to 0.
    h$ ^= (int) ((this.maxSegmentSize >>> 32) ^ this.maxSegmentSize);
    h$ *= 1000003;
    h$ ^= this.segmentFilenamePrefix.hashCode();
    h$ *= 1000003;
    h$ ^= this.segmentCompressionType.hashCode();
    h$ *= 1000003;
    h$ ^= this.metadataFilename.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((this.sourceHistogramBucketSize >>> 32) ^ this.sourceHistogramBucketSize);
    h$ *= 1000003;
    h$ ^= this.restoreIndexBatchSize;
    return h$;
  }

  static final class Builder extends ArchiveConfigDTOV2.Builder {
    private String v;
    private String archivePath;
    private long maxSegmentSize;
    private String segmentFilenamePrefix;
    private String segmentCompressionType;
    private String metadataFilename;
    private long sourceHistogramBucketSize;
    private int restoreIndexBatchSize;
    /**
     * Bit 1 marks maxSegmentSize, 2 sourceHistogramBucketSize and 4 restoreIndexBatchSize;
     * primitives default to 0, so the mask is what tells "set to 0" from "never set", and 7 means
     * all three were given.
     */
    private byte setFlags;
    @Override
    public ArchiveConfigDTOV2.Builder v(String v) {
      // Null fails here at set time rather than in autoBuild; a later non-null call simply
      // overwrites the earlier value.
      if (v == null) {
        throw new NullPointerException("Null v");
      }
      this.v = v;
      return this;
    }
    @Override
    public ArchiveConfigDTOV2.Builder archivePath(String archivePath) {
      if (archivePath == null) {
        throw new NullPointerException("Null archivePath");
      }
      this.archivePath = archivePath;
      return this;
    }
    @Override
    public ArchiveConfigDTOV2.Builder maxSegmentSize(long maxSegmentSize) {
      this.maxSegmentSize = maxSegmentSize;
      this.setFlags |= 1;
      return this;
    }
    @Override
    public ArchiveConfigDTOV2.Builder segmentFilenamePrefix(String segmentFilenamePrefix) {
      if (segmentFilenamePrefix == null) {
        throw new NullPointerException("Null segmentFilenamePrefix");
      }
      this.segmentFilenamePrefix = segmentFilenamePrefix;
      return this;
    }
    @Override
    public ArchiveConfigDTOV2.Builder segmentCompressionType(String segmentCompressionType) {
      if (segmentCompressionType == null) {
        throw new NullPointerException("Null segmentCompressionType");
      }
      this.segmentCompressionType = segmentCompressionType;
      return this;
    }
    @Override
    public ArchiveConfigDTOV2.Builder metadataFilename(String metadataFilename) {
      if (metadataFilename == null) {
        throw new NullPointerException("Null metadataFilename");
      }
      this.metadataFilename = metadataFilename;
      return this;
    }
    @Override
    public ArchiveConfigDTOV2.Builder sourceHistogramBucketSize(long sourceHistogramBucketSize) {
      this.sourceHistogramBucketSize = sourceHistogramBucketSize;
      this.setFlags |= 2;
      return this;
    }
    @Override
    public ArchiveConfigDTOV2.Builder restoreIndexBatchSize(int restoreIndexBatchSize) {
      this.restoreIndexBatchSize = restoreIndexBatchSize;
      this.setFlags |= 4;
      return this;
    }
    @Override
    ArchiveConfigDTOV2 autoBuild() {
      // Succeeds only when all three mask bits are set and no string is null; setters may be
      // called in any order.
      if (this.setFlags == 7
          && this.v != null
          && this.archivePath != null
          && this.segmentFilenamePrefix != null
          && this.segmentCompressionType != null
          && this.metadataFilename != null) {
        return new AutoValue_ArchiveConfigDTOV2(
            this.v,
            this.archivePath,
            this.maxSegmentSize,
            this.segmentFilenamePrefix,
            this.segmentCompressionType,
            this.metadataFilename,
            this.sourceHistogramBucketSize,
            this.restoreIndexBatchSize);
      }
      // Error path: each missing name is appended with a leading space, e.g. only v and
      // restoreIndexBatchSize unset gives "Missing required properties: v restoreIndexBatchSize".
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
        missing.append(" sourceHistogramBucketSize");
      }
      if ((this.setFlags & 4) == 0) {
        missing.append(" restoreIndexBatchSize");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
