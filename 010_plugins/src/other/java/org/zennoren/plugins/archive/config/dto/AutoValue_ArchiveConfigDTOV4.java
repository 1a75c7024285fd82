/*
 * An immutable value type holding the archive configuration as twelve fields, each serialized by
 * Jackson under the snake_case key given on its accessor. Instances are created only through the
 * nested Builder. The Builder rejects null strings in their setters and, in autoBuild, refuses to
 * build while any required property is unset. Because construction always goes through those
 * checks, equals and hashCode can call methods on every reference field without null guards. The
 * excluded-streams set is the only optional property, and it defaults to an empty set.
 */
package org.zennoren.plugins.archive.config.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

/**
 * Extends the abstract ArchiveConfigDTOV4, whose accessors and Builder methods are implemented
 * here.
 */
final class AutoValue_ArchiveConfigDTOV4 extends ArchiveConfigDTOV4 {

  private final String v;

  private final String archivePath;

  private final long maxSegmentSize;

  private final String segmentFilenamePrefix;

  private final String segmentCompressionType;

  private final String metadataFilename;

  private final long histogramBucketSize;

  private final int restoreIndexBatchSize;

  /**
   * Never null once built: autoBuild supplies an empty set when no streams were added.
   */
  private final ImmutableSet<String> excludedStreams;

  private final String segmentChecksumType;

  private final String backendId;

  private final int failureThreshold;

  /**
   * Performs no checks of its own. It relies on Builder.autoBuild having already verified that no
   * argument is null, and it is private so that builder path is the only way in.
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
      int failureThreshold) {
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
  }

  @JsonProperty(value = "v")
  @Override
  public String v() {
    return v;
  }

  @JsonProperty(value = "archive_path")
  @Override
  public String archivePath() {
    return archivePath;
  }

  @JsonProperty(value = "max_segment_size")
  @Override
  public long maxSegmentSize() {
    return maxSegmentSize;
  }

  @JsonProperty(value = "segment_filename_prefix")
  @Override
  public String segmentFilenamePrefix() {
    return segmentFilenamePrefix;
  }

  @JsonProperty(value = "segment_compression_type")
  @Override
  public String segmentCompressionType() {
    return segmentCompressionType;
  }

  @JsonProperty(value = "metadata_filename")
  @Override
  public String metadataFilename() {
    return metadataFilename;
  }

  @JsonProperty(value = "histogram_bucket_size")
  @Override
  public long histogramBucketSize() {
    return histogramBucketSize;
  }

  @JsonProperty(value = "restore_index_batch_size")
  @Override
  public int restoreIndexBatchSize() {
    return restoreIndexBatchSize;
  }

  @JsonProperty(value = "excluded_streams")
  @Override
  public ImmutableSet<String> excludedStreams() {
    return excludedStreams;
  }

  @JsonProperty(value = "segment_checksum_type")
  @Override
  public String segmentChecksumType() {
    return segmentChecksumType;
  }

  @JsonProperty(value = "backend_id")
  @Override
  public String backendId() {
    return backendId;
  }

  /**
   * The JSON key is "archive_failure_threshold", not "failure_threshold", so the key name does not
   * follow the accessor name.
   */
  @JsonProperty(value = "archive_failure_threshold")
  @Override
  public int failureThreshold() {
    return failureThreshold;
  }

  @Override
  public String toString() {
    // Prints under the base type's name, and prints the stream set in its own collection format,
    // e.g. "excludedStreams=[a, b]".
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
        + "failureThreshold=" + failureThreshold
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The check is against the abstract base type and reads the other object through its
    // accessors, so any ArchiveConfigDTOV4 with the same twelve values compares equal.
    if (o instanceof ArchiveConfigDTOV4) {
      ArchiveConfigDTOV4 that = (ArchiveConfigDTOV4) o;
      // Strings and the set are compared with equals() and the numeric fields with ==. The order
      // matches the field declarations.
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
          && this.failureThreshold == that.failureThreshold();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and XORs in that
    // field's hash. Overflow simply wraps around in int arithmetic. Equal objects therefore hash
    // equally because the same fields are folded in the same order.
    int h = 1;
    h *= 1000003;
    h ^= v.hashCode();
    h *= 1000003;
    h ^= archivePath.hashCode();
    h *= 1000003;
    // A long is folded to 32 bits by XORing its high half into its low half. For example, 2^32 + 5
    // gives (1 ^ (2^32 + 5)) = 2^32 + 4, and the cast to int keeps 4.
    h ^= (int) ((maxSegmentSize >>> 32) ^ maxSegmentSize);
    h *= 1000003;
    h ^= segmentFilenamePrefix.hashCode();
    h *= 1000003;
    h ^= segmentCompressionType.hashCode();
    h *= 1000003;
    h ^= metadataFilename.hashCode();
    h *= 1000003;
    h ^= (int) ((histogramBucketSize >>> 32) ^ histogramBucketSize);
    h *= 1000003;
    h ^= restoreIndexBatchSize;
    h *= 1000003;
    h ^= excludedStreams.hashCode();
    h *= 1000003;
    h ^= segmentChecksumType.hashCode();
    h *= 1000003;
    h ^= backendId.hashCode();
    h *= 1000003;
    h ^= failureThreshold;
    return h;
  }

  /**
   * Boxed Long and Integer fields let null mean "not set yet", so autoBuild can tell an unset
   * number from an explicit 0.
   */
  static final class Builder extends ArchiveConfigDTOV4.Builder {
    private String v;
    private String archivePath;
    private Long maxSegmentSize;
    private String segmentFilenamePrefix;
    private String segmentCompressionType;
    private String metadataFilename;
    private Long histogramBucketSize;
    private Integer restoreIndexBatchSize;
    /**
     * Only one of these two fields feeds the result: the builder wins if it was ever requested,
     * and the plain set field is used otherwise.
     */
    private ImmutableSet.Builder<String> excludedStreamsBuilder;
    private ImmutableSet<String> excludedStreams;
    private String segmentChecksumType;
    private String backendId;
    private Integer failureThreshold;
    @Override
    public ArchiveConfigDTOV4.Builder v(String v) {
      // Null strings are rejected at the setter, so the error points at the call that passed null
      // rather than at build time.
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

    @Override
    public ArchiveConfigDTOV4.Builder maxSegmentSize(long maxSegmentSize) {
      // Primitive parameters cannot be null, so no check is needed; any call, even with 0, marks
      // the property as set.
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

    @Override
    ImmutableSet.Builder<String> excludedStreamsBuilder() {
      if (excludedStreamsBuilder == null) {
        excludedStreamsBuilder = ImmutableSet.builder();
      }
      return excludedStreamsBuilder;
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
    ArchiveConfigDTOV4 autoBuild() {
      // The stream set is resolved first because it has a default. The required-property check
      // below therefore never lists excludedStreams.
      if (excludedStreamsBuilder != null) {
        excludedStreams = excludedStreamsBuilder.build();
      } else if (excludedStreams == null) {
        excludedStreams = ImmutableSet.of();
      }
      // Each unset property appends a space and its name. For example, if v and backendId were
      // never set, the exception reads "Missing required properties: v backendId".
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
      // A non-empty string means at least one property is missing; no object is built, and the
      // builder's state is left as it was.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed numbers are unboxed here, which is safe because the checks above proved none of
      // them is null.
      return new AutoValue_ArchiveConfigDTOV4(
          v,
          archivePath,
          maxSegmentSize,
          segmentFilenamePrefix,
          segmentCompressionType,
          metadataFilename,
          histogramBucketSize,
          restoreIndexBatchSize,
          excludedStreams,
          segmentChecksumType,
          backendId,
          failureThreshold);
    }
  }

}
