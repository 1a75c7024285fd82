/*
 * Holds the archive plugin's settings as an immutable value and builds them through a nested
 * builder. The Builder gathers each property through chained setters. It rejects null references
 * at once and records each primitive property as one bit in a byte mask. build() then checks that
 * every required property arrived and passes all of them to the private constructor. The outer
 * class exposes the values through accessors whose Jackson annotations give each property a
 * snake_case JSON name, and it implements equals, hashCode and toString over all fifteen
 * properties. toBuilder() starts a builder preloaded from an existing instance, so a copy can be
 * altered.
 */
package org.zennoren.plugins.archive.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import jakarta.validation.constraints.Min;

import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressionType;
import org.jspecify.annotations.Nullable;

/**
 * All fields are final and set only in the constructor, so an instance cannot change after build()
 * returns it.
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
   * An ImmutableSet, so callers of excludedStreams() cannot add or remove entries; when the
   * builder never touched it, build() supplies an empty set.
   */
  private final ImmutableSet<String> excludedStreams;

  private final Checksum.Type segmentChecksumType;

  private final String backendId;

  private final int failureThreshold;

  private final int retentionTime;

  private final boolean restrictToLeader;

  private final boolean parallelizeArchiveCreation;

  /**
   * The annotation only declares the rule; nothing in this class checks it, so a value below 1
   * stays in place unless a Jakarta Bean Validation validator inspects the instance.
   */
  @Min(value = 1, message = "parallelRestoreJobs must be at least 1")
  private final int parallelRestoreJobs;

  /**
   * Private, so the only way in is Builder.build(), which has already confirmed that every
   * reference argument is non-null and every primitive was set.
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
      int failureThreshold,
      int retentionTime,
      boolean restrictToLeader,
      boolean parallelizeArchiveCreation,
      @Min(value = 1, message = "parallelRestoreJobs must be at least 1") int parallelRestoreJobs) {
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
    this.restrictToLeader = restrictToLeader;
    this.parallelizeArchiveCreation = parallelizeArchiveCreation;
    this.parallelRestoreJobs = parallelRestoreJobs;
  }

  /**
   * Jackson writes this accessor's value under the key archive_path; each accessor below carries
   * its own key in the same way.
   */
  @JsonProperty("archive_path")
  @Deprecated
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
  public CompressionType segmentCompressionType() {
    return segmentCompressionType;
  }

  @JsonProperty("metadata_filename")
  @Override
  public String metadataFilename() {
    return metadataFilename;
  }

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

  @JsonProperty("segment_checksum_type")
  @Override
  public Checksum.Type segmentChecksumType() {
    return segmentChecksumType;
  }

  @JsonProperty("backend_id")
  @Override
  public String backendId() {
    return backendId;
  }

  /**
   * The JSON key here adds an archive_ prefix that the accessor name lacks, so configuration text
   * must use archive_failure_threshold.
   */
  @JsonProperty("archive_failure_threshold")
  @Override
  public int failureThreshold() {
    return failureThreshold;
  }

  @JsonProperty("retention_time")
  @Override
  public int retentionTime() {
    return retentionTime;
  }

  @JsonProperty("restrict_to_leader")
  @Override
  public boolean restrictToLeader() {
    return restrictToLeader;
  }

  @JsonProperty("parallelize_archive_creation")
  @Override
  public boolean parallelizeArchiveCreation() {
    return parallelizeArchiveCreation;
  }

  @JsonProperty("parallel_restore_jobs")
  @Min(value = 1, message = "parallelRestoreJobs must be at least 1")
  @Override
  public int parallelRestoreJobs() {
    return parallelRestoreJobs;
  }

  /**
   * Lists every property in declaration order as name=value pairs; excludedStreams prints through
   * the set's own toString.
   */
  @Override
  public String toString() {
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
        + "failureThreshold=" + failureThreshold + ", "
        + "retentionTime=" + retentionTime + ", "
        + "restrictToLeader=" + restrictToLeader + ", "
        + "parallelizeArchiveCreation=" + parallelizeArchiveCreation + ", "
        + "parallelRestoreJobs=" + parallelRestoreJobs
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    // A fast path for comparing an instance with itself, which skips the fifteen field
    // comparisons.
    if (o == this) {
      return true;
    }
    // Accepts any ArchiveConfig, not only this class, and reads the other side through its
    // accessors, so a different ArchiveConfig subclass with the same values compares equal.
    if (o instanceof ArchiveConfig) {
      ArchiveConfig that = (ArchiveConfig) o;
      // Calls equals on this object's reference fields with no null checks, relying on build()
      // having refused nulls; primitives are compared with ==, and the chain stops at the first
      // mismatch.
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
          && this.failureThreshold == that.failureThreshold()
          && this.retentionTime == that.retentionTime()
          && this.restrictToLeader == that.restrictToLeader()
          && this.parallelizeArchiveCreation == that.parallelizeArchiveCreation()
          && this.parallelRestoreJobs == that.parallelRestoreJobs();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and then XORs in one field, in declaration
    // order, so swapping two field values usually changes the hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.archivePath.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit value into 32 bits by XORing its high and low halves; for example 2^32 + 5
    // gives 1 ^ (2^32 + 5) = 2^32 + 4, and the int cast keeps 4.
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
    h$ *= 1000003;
    h$ ^= this.retentionTime;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so booleans mix in
    // the same way a Boolean field would.
    h$ ^= this.restrictToLeader ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.parallelizeArchiveCreation ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.parallelRestoreJobs;
    return h$;
  }

  @Override
  public ArchiveConfig.Builder toBuilder() {
    // The copy constructor marks every property as set, so calling build() right away yields an
    // equal instance.
    return new AutoValue_ArchiveConfig.Builder(this);
  }

  /**
   * A mutable and unsynchronized builder; an instance should stay with one thread until build()
   * returns.
   */
  static final class Builder extends ArchiveConfig.Builder {
    private @Nullable String archivePath;
    private long maxSegmentSize;
    private @Nullable String segmentFilenamePrefix;
    private @Nullable CompressionType segmentCompressionType;
    private @Nullable String metadataFilename;
    private long histogramBucketSize;
    private int restoreIndexBatchSize;
    /**
     * At most one of this field and excludedStreams is non-null at a time, which keeps a single
     * source for the set.
     */
    private ImmutableSet.@Nullable Builder<String> excludedStreamsBuilder;
    private @Nullable ImmutableSet<String> excludedStreams;
    private Checksum.@Nullable Type segmentChecksumType;
    private @Nullable String backendId;
    private int failureThreshold;
    private int retentionTime;
    private boolean restrictToLeader;
    private boolean parallelizeArchiveCreation;
    @Min(value = 1, message = "parallelRestoreJobs must be at least 1")
    private int parallelRestoreJobs;
    // One bit per primitive property that has been set; all bits set (-1) means complete.
    private byte setFields;
    /**
     * Starts empty: reference fields are null and setFields is 0, so build() fails until every
     * required setter has been called.
     */
    Builder() {
    }
    Builder(ArchiveConfig source) {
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
      this.retentionTime = source.retentionTime();
      this.restrictToLeader = source.restrictToLeader();
      this.parallelizeArchiveCreation = source.parallelizeArchiveCreation();
      this.parallelRestoreJobs = source.parallelRestoreJobs();
      // 0xff sets all eight bits; cast to a byte it equals -1, the exact value build() tests for
      // completeness.
      setFields = (byte) 0xff;
    }
    @Override
    public ArchiveConfig.Builder archivePath(String archivePath) {
      // Null checks happen in the setter, so a null fails here with the property's name instead of
      // surfacing later in build(); a null field therefore always means the setter was never
      // called.
      if (archivePath == null) {
        throw new NullPointerException("Null archivePath");
      }
      this.archivePath = archivePath;
      return this;
    }
    @Override
    public ArchiveConfig.Builder maxSegmentSize(long maxSegmentSize) {
      this.maxSegmentSize = maxSegmentSize;
      // Primitives have no null to mark them as unset, so each primitive setter ORs in its own
      // bit: 0x1 for this property up to 0x80 for parallelRestoreJobs.
      setFields |= (byte) 0x1;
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
      setFields |= (byte) 0x2;
      return this;
    }
    @Override
    public ArchiveConfig.Builder restoreIndexBatchSize(int restoreIndexBatchSize) {
      this.restoreIndexBatchSize = restoreIndexBatchSize;
      setFields |= (byte) 0x4;
      return this;
    }
    @Override
    ImmutableSet.Builder<String> excludedStreamsBuilder() {
      // Creates the builder lazily, so repeated calls return the same builder and additions
      // accumulate.
      if (excludedStreamsBuilder == null) {
        if (excludedStreams == null) {
          excludedStreamsBuilder = ImmutableSet.builder();
        } else {
          excludedStreamsBuilder = ImmutableSet.builder();
          // When the builder was copied from an existing config, the set's current contents are
          // moved into the new builder so that earlier entries survive later additions.
          excludedStreamsBuilder.addAll(excludedStreams);
          // Clearing the set leaves the builder as the only holder of the entries; build() checks
          // the builder first in any case.
          excludedStreams = null;
        }
      }
      return excludedStreamsBuilder;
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
      setFields |= (byte) 0x8;
      return this;
    }
    @Override
    public ArchiveConfig.Builder retentionTime(int retentionTime) {
      this.retentionTime = retentionTime;
      setFields |= (byte) 0x10;
      return this;
    }
    @Override
    public ArchiveConfig.Builder restrictToLeader(boolean restrictToLeader) {
      this.restrictToLeader = restrictToLeader;
      setFields |= (byte) 0x20;
      return this;
    }
    @Override
    public ArchiveConfig.Builder parallelizeArchiveCreation(boolean parallelizeArchiveCreation) {
      this.parallelizeArchiveCreation = parallelizeArchiveCreation;
      setFields |= (byte) 0x40;
      return this;
    }
    @Override
    public ArchiveConfig.Builder parallelRestoreJobs(int parallelRestoreJobs) {
      this.parallelRestoreJobs = parallelRestoreJobs;
      // Setting 0x80 makes the byte negative; after all eight primitive setters run, it reads -1.
      setFields |= (byte) 0x80;
      return this;
    }
    @Override
    public ArchiveConfig build() {
      // Resolves the excluded set before the checks: a builder in use wins, a set copied by
      // toBuilder is kept, and otherwise the set is empty, so this property is never reported
      // missing.
      if (excludedStreamsBuilder != null) {
        excludedStreams = excludedStreamsBuilder.build();
      } else if (excludedStreams == null) {
        excludedStreams = ImmutableSet.of();
      }
      // For example, if every setter except retentionTime ran, setFields is 0xef, which as a byte
      // is -17, so the test fails and the error path runs.
      if (setFields == -1
          && archivePath != null
          && segmentFilenamePrefix != null
          && segmentCompressionType != null
          && metadataFilename != null
          && segmentChecksumType != null
          && backendId != null) {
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
            this.failureThreshold,
            this.retentionTime,
            this.restrictToLeader,
            this.parallelizeArchiveCreation,
            this.parallelRestoreJobs);
      }
      // Reached only when something is unset; each check appends the missing name with a leading
      // space, in declaration order.
      StringBuilder missing = new StringBuilder();
      if (archivePath == null) {
        missing.append(" archivePath");
      }
      if ((setFields & 0x1) == 0) {
        missing.append(" maxSegmentSize");
      }
      if (segmentFilenamePrefix == null) {
        missing.append(" segmentFilenamePrefix");
      }
      if (segmentCompressionType == null) {
        missing.append(" segmentCompressionType");
      }
      if (metadataFilename == null) {
        missing.append(" metadataFilename");
      }
      if ((setFields & 0x2) == 0) {
        missing.append(" histogramBucketSize");
      }
      if ((setFields & 0x4) == 0) {
        missing.append(" restoreIndexBatchSize");
      }
      if (segmentChecksumType == null) {
        missing.append(" segmentChecksumType");
      }
      if (backendId == null) {
        missing.append(" backendId");
      }
      if ((setFields & 0x8) == 0) {
        missing.append(" failureThreshold");
      }
      if ((setFields & 0x10) == 0) {
        missing.append(" retentionTime");
      }
      if ((setFields & 0x20) == 0) {
        missing.append(" restrictToLeader");
      }
      if ((setFields & 0x40) == 0) {
        missing.append(" parallelizeArchiveCreation");
      }
      if ((setFields & 0x80) == 0) {
        missing.append(" parallelRestoreJobs");
      }
      // With backendId and retentionTime unset, the message reads "Missing required properties:
      // backendId retentionTime", and no instance is created.
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
