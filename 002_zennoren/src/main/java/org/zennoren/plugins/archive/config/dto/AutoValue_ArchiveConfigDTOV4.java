/*
 * Holds one immutable set of archive configuration values, built through a nested builder that
 * checks every property was given before construction. The builder's setters store values and
 * reject null strings at once. They also record each primitive assignment in a bit mask. autoBuild
 * then settles the excluded-stream set and checks the mask and the null fields. It either throws,
 * naming every missing property, or calls the private constructor. The value class exposes each of
 * its sixteen fields through an accessor tagged with a snake_case JSON key, and derives equals,
 * hashCode and toString from all of them.
 */
package org.zennoren.plugins.archive.config.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import org.jspecify.annotations.Nullable;

/**
 * Concrete immutable implementation of ArchiveConfigDTOV4. Its constructor is private, so within
 * this class the nested Builder's autoBuild is the path that creates instances. Every field is
 * final, so a built instance never changes after construction.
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
    private final ImmutableSet<String> excludedStreams;
    private final String segmentChecksumType;
    private final String backendId;
    private final int failureThreshold;
    private final int retentionTime;
    private final boolean restrictToLeader;
    private final boolean parallelizeArchiveCreation;
    private final int parallelRestoreJobs;

    /**
     * Assigns the arguments without checking them. It relies on autoBuild having already verified
     * that every reference argument is non-null and every primitive was explicitly set.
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
            com.google.common.collect.ImmutableSet<String> excludedStreams,
            String segmentChecksumType,
            String backendId,
            int failureThreshold,
            int retentionTime,
            boolean restrictToLeader,
            boolean parallelizeArchiveCreation,
            int parallelRestoreJobs) {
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
        this.restrictToLeader = restrictToLeader;
        this.parallelizeArchiveCreation = parallelizeArchiveCreation;
        this.parallelRestoreJobs = parallelRestoreJobs;
    }

    /**
     * Every accessor below returns its stored field as is. The JsonProperty annotation gives the
     * key the value is written under or read from, which is a snake_case form of the accessor
     * name.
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

    /**
     * The JSON key here is archive_failure_threshold, not failure_threshold. Code that reads or
     * writes the JSON form must use that longer key for this value.
     */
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

    @Override
    @JsonProperty("restrict_to_leader")
    public boolean restrictToLeader() {
        return restrictToLeader;
    }

    @Override
    @JsonProperty("parallelize_archive_creation")
    public boolean parallelizeArchiveCreation() {
        return parallelizeArchiveCreation;
    }

    @Override
    @JsonProperty("parallel_restore_jobs")
    public int parallelRestoreJobs() {
        return parallelRestoreJobs;
    }

    /**
     * Lists all sixteen properties in declaration order under the name ArchiveConfigDTOV4. The
     * excludedStreams part is rendered by the set's own toString.
     */
    @Override
    public String toString() {
        return "ArchiveConfigDTOV4{v=" + v + ", archivePath=" + archivePath + ", maxSegmentSize=" + maxSegmentSize
                + ", segmentFilenamePrefix=" + segmentFilenamePrefix + ", segmentCompressionType="
                + segmentCompressionType + ", metadataFilename=" + metadataFilename + ", histogramBucketSize="
                + histogramBucketSize + ", restoreIndexBatchSize=" + restoreIndexBatchSize + ", excludedStreams="
                + excludedStreams + ", segmentChecksumType=" + segmentChecksumType + ", backendId=" + backendId
                + ", failureThreshold=" + failureThreshold + ", retentionTime=" + retentionTime + ", restrictToLeader="
                + restrictToLeader + ", parallelizeArchiveCreation=" + parallelizeArchiveCreation
                + ", parallelRestoreJobs=" + parallelRestoreJobs + "}";
    }

    /**
     * Equality is by value across all sixteen properties. Strings and the set use equals, and
     * primitives use ==.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // Matches any ArchiveConfigDTOV4, not only this class, and reads the other side through
        // its accessors. Another implementation with the same property values therefore compares
        // equal.
        if (o instanceof ArchiveConfigDTOV4 that) {
            // Calling equals on this object's fields without null guards is sound because
            // autoBuild refuses to construct an instance with any null reference field.
            return v.equals(that.v()) && archivePath.equals(that.archivePath())
                    && maxSegmentSize == that.maxSegmentSize()
                    && segmentFilenamePrefix.equals(that.segmentFilenamePrefix())
                    && segmentCompressionType.equals(that.segmentCompressionType())
                    && metadataFilename.equals(that.metadataFilename())
                    && histogramBucketSize == that.histogramBucketSize()
                    && restoreIndexBatchSize == that.restoreIndexBatchSize()
                    && excludedStreams.equals(that.excludedStreams())
                    && segmentChecksumType.equals(that.segmentChecksumType()) && backendId.equals(that.backendId())
                    && failureThreshold == that.failureThreshold() && retentionTime == that.retentionTime()
                    && restrictToLeader == that.restrictToLeader()
                    && parallelizeArchiveCreation == that.parallelizeArchiveCreation()
                    && parallelRestoreJobs == that.parallelRestoreJobs();
        }
        return false;
    }

    /**
     * Combines every property in declaration order. Before each property is mixed in, the running
     * value is multiplied by 1000003, and the property's hash is then XORed in. Because the fields
     * used here are the ones equals compares, equal instances produce equal hashes.
     */
    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= v.hashCode();
        h$ *= 1000003;
        h$ ^= archivePath.hashCode();
        h$ *= 1000003;
        // Folds the 64-bit value into 32 bits by XORing its high half into its low half. For
        // example, 0x0000000100000002 becomes 0x1 ^ 0x2 = 3. The same folding is used for
        // histogramBucketSize.
        h$ ^= (int) (maxSegmentSize >>> 32 ^ maxSegmentSize);
        h$ *= 1000003;
        h$ ^= segmentFilenamePrefix.hashCode();
        h$ *= 1000003;
        h$ ^= segmentCompressionType.hashCode();
        h$ *= 1000003;
        h$ ^= metadataFilename.hashCode();
        h$ *= 1000003;
        h$ ^= (int) (histogramBucketSize >>> 32 ^ histogramBucketSize);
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
        h$ *= 1000003;
        // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode
        // uses.
        h$ ^= restrictToLeader ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= parallelizeArchiveCreation ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= parallelRestoreJobs;
        return h$;
    }

    /**
     * Mutable, single-use collector for the sixteen properties. Object properties count as unset
     * while their field is null. Primitive properties count as unset while their bit in set$0 is
     * clear, because a primitive field cannot hold null.
     */
    static final class Builder extends ArchiveConfigDTOV4.Builder {
        private @Nullable String v;
        private @Nullable String archivePath;
        private long maxSegmentSize;
        private @Nullable String segmentFilenamePrefix;
        private @Nullable String segmentCompressionType;
        private @Nullable String metadataFilename;
        private long histogramBucketSize;
        private int restoreIndexBatchSize;
        /**
         * Created lazily by excludedStreamsBuilder(). Callers add stream names to it, and
         * autoBuild turns it into the final set.
         */
        private com.google.common.collect.ImmutableSet.@Nullable Builder<String> excludedStreamsBuilder$;
        /**
         * Takes the finished set at build time. If no builder was ever requested and no set was
         * stored, autoBuild fills this with an empty set. Excluded streams are therefore never
         * reported as missing.
         */
        private com.google.common.collect.@Nullable ImmutableSet<String> excludedStreams;
        private @Nullable String segmentChecksumType;
        private @Nullable String backendId;
        private int failureThreshold;
        private int retentionTime;
        private boolean restrictToLeader;
        private boolean parallelizeArchiveCreation;
        private int parallelRestoreJobs;
        // One bit per primitive property, set once that property has been assigned
        private byte set$0;

        Builder() {
        }

        @Override
        public ArchiveConfigDTOV4.Builder v(String v) {
            // Rejecting null here makes the failure point at the caller that passed it. The other
            // String setters below follow the same rule for their own property.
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
            this.maxSegmentSize = maxSegmentSize;
            // Each primitive setter ORs in its own bit: 1, 2, 4, 8, 16, 32, 64 and 128, in
            // declaration order. For example, after setting only maxSegmentSize and
            // restrictToLeader, set$0 holds 1 | 32 = 33.
            set$0 |= (byte) 1;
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
            set$0 |= (byte) 2;
            return this;
        }

        @Override
        public ArchiveConfigDTOV4.Builder restoreIndexBatchSize(int restoreIndexBatchSize) {
            this.restoreIndexBatchSize = restoreIndexBatchSize;
            set$0 |= (byte) 4;
            return this;
        }

        @Override
        com.google.common.collect.ImmutableSet.Builder<String> excludedStreamsBuilder() {
            if (excludedStreamsBuilder$ == null) {
                excludedStreamsBuilder$ = com.google.common.collect.ImmutableSet.builder();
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
            set$0 |= (byte) 8;
            return this;
        }

        @Override
        public ArchiveConfigDTOV4.Builder retentionTime(int retentionTime) {
            this.retentionTime = retentionTime;
            set$0 |= (byte) 16;
            return this;
        }

        @Override
        public ArchiveConfigDTOV4.Builder restrictToLeader(boolean restrictToLeader) {
            this.restrictToLeader = restrictToLeader;
            set$0 |= (byte) 32;
            return this;
        }

        @Override
        public ArchiveConfigDTOV4.Builder parallelizeArchiveCreation(boolean parallelizeArchiveCreation) {
            this.parallelizeArchiveCreation = parallelizeArchiveCreation;
            set$0 |= (byte) 64;
            return this;
        }

        @Override
        public ArchiveConfigDTOV4.Builder parallelRestoreJobs(int parallelRestoreJobs) {
            this.parallelRestoreJobs = parallelRestoreJobs;
            set$0 |= (byte) 128;
            return this;
        }

        @Override
        ArchiveConfigDTOV4 autoBuild() {
            // A requested builder takes precedence over any set already held in excludedStreams.
            // Its current contents become the final set, even if it is empty.
            if (excludedStreamsBuilder$ != null) {
                excludedStreams = excludedStreamsBuilder$.build();
            } else if (excludedStreams == null) {
                excludedStreams = com.google.common.collect.ImmutableSet.of();
            }
            // set$0 is a byte that is widened to int for the comparison. All eight bits set is
            // byte -1, which widens to -1, the same value as ~0. The check therefore passes only
            // when every primitive setter has run at least once.
            if (set$0 != ~0
                    || v == null
                    || archivePath == null
                    || segmentFilenamePrefix == null
                    || segmentCompressionType == null
                    || metadataFilename == null
                    || segmentChecksumType == null
                    || backendId == null) {
                // Collects the name of each absent property, each prefixed by a space, in
                // declaration order. For example, with only v and retentionTime unset, the message
                // reads "Missing required properties: v retentionTime".
                StringBuilder missing = new StringBuilder();
                if (v == null) {
                    missing.append(" v");
                }
                if (archivePath == null) {
                    missing.append(" archivePath");
                }
                // A cleared bit means that primitive was never assigned. Its field still holds
                // Java's default of 0 or false, which cannot be told apart from an explicitly set
                // zero except through this mask.
                if ((set$0 & (byte) 1) == 0) {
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
                if ((set$0 & (byte) 2) == 0) {
                    missing.append(" histogramBucketSize");
                }
                if ((set$0 & (byte) 4) == 0) {
                    missing.append(" restoreIndexBatchSize");
                }
                if (segmentChecksumType == null) {
                    missing.append(" segmentChecksumType");
                }
                if (backendId == null) {
                    missing.append(" backendId");
                }
                if ((set$0 & (byte) 8) == 0) {
                    missing.append(" failureThreshold");
                }
                if ((set$0 & (byte) 16) == 0) {
                    missing.append(" retentionTime");
                }
                if ((set$0 & (byte) 32) == 0) {
                    missing.append(" restrictToLeader");
                }
                if ((set$0 & (byte) 64) == 0) {
                    missing.append(" parallelizeArchiveCreation");
                }
                if ((set$0 & (byte) 128) == 0) {
                    missing.append(" parallelRestoreJobs");
                }
                // Reports every missing property in one exception rather than only the first, so a
                // single failed build names all gaps at once.
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Reached only when all seven String fields are non-null, all eight primitive bits are
            // set, and excludedStreams has been settled to a non-null set.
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
                    this.retentionTime,
                    this.restrictToLeader,
                    this.parallelizeArchiveCreation,
                    this.parallelRestoreJobs);
        }
    }

}
