/*
 * Holds an immutable archive metadata record that adds an archive id to the index name, document
 * count, creation time and duration, timestamp range, id mappings, per-time source histogram and
 * segment set. Jackson writes each value under a snake_case JSON key. Values enter only through
 * the nested Builder: chained setters reject nulls on the spot, and the histogram and segments may
 * instead be filled through lazily created Guava collection builders. build() checks the required
 * values before calling the private constructor. equals, hashCode and toString each walk the same
 * ten values in declaration order.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.jspecify.annotations.Nullable;

/**
 * The id mappings type is shared with ArchiveMetadataDTOV1, while segments use
 * ArchiveSegmentDTOV2.
 */
final class AutoValue_ArchiveMetadataDTOV2 extends ArchiveMetadataDTOV2 {

    private final String archiveId;
    private final String indexName;
    private final long documentCount;
    private final DateTime createdAt;
    private final Duration creationDuration;
    private final DateTime timestampMin;
    private final DateTime timestampMax;
    private final IdMappingsDTOV1 idMappings;
    private final ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;
    private final ImmutableSet<ArchiveSegmentDTOV2> segments;

    /**
     * Does no checks of its own; the non-null guarantees come from build(), its only caller in
     * this file.
     */
    private AutoValue_ArchiveMetadataDTOV2(
            String archiveId,
            String indexName,
            long documentCount,
            DateTime createdAt,
            Duration creationDuration,
            DateTime timestampMin,
            DateTime timestampMax,
            IdMappingsDTOV1 idMappings,
            ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram,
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
        this.segments = segments;
    }

    /**
     * Serialized as archive_id. The JSON keys come from these annotations, not from the method
     * names, so renaming a method leaves the key unchanged, while editing the string changes the
     * format.
     */
    @Override
    @JsonProperty("archive_id")
    public String archiveId() {
        return archiveId;
    }

    @Override
    @JsonProperty("index_name")
    public String indexName() {
        return indexName;
    }

    @Override
    @JsonProperty("document_count")
    public long documentCount() {
        return documentCount;
    }

    @Override
    @JsonProperty("created_at")
    public DateTime createdAt() {
        return createdAt;
    }

    @Override
    @JsonProperty("creation_duration")
    public Duration creationDuration() {
        return creationDuration;
    }

    @Override
    @JsonProperty("timestamp_min")
    public DateTime timestampMin() {
        return timestampMin;
    }

    @Override
    @JsonProperty("timestamp_max")
    public DateTime timestampMax() {
        return timestampMax;
    }

    @Override
    @JsonProperty("id_mappings")
    public IdMappingsDTOV1 idMappings() {
        return idMappings;
    }

    /**
     * Empty, never null, when the builder received no histogram entries; each DateTime key maps to
     * String keys with Long values.
     */
    @Override
    @JsonProperty("source_histogram")
    public ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram() {
        return sourceHistogram;
    }

    @Override
    @JsonProperty("segments")
    public ImmutableSet<ArchiveSegmentDTOV2> segments() {
        return segments;
    }

    /**
     * Prints every value in full, so large histograms or segment sets give long strings.
     */
    @Override
    public String toString() {
        return "ArchiveMetadataDTOV2{"
                + "archiveId=" + archiveId + ", "
                + "indexName=" + indexName + ", "
                + "documentCount=" + documentCount + ", "
                + "createdAt=" + createdAt + ", "
                + "creationDuration=" + creationDuration + ", "
                + "timestampMin=" + timestampMin + ", "
                + "timestampMax=" + timestampMax + ", "
                + "idMappings=" + idMappings + ", "
                + "sourceHistogram=" + sourceHistogram + ", "
                + "segments=" + segments
                + "}";
    }

    /**
     * Any ArchiveMetadataDTOV2 qualifies, not only this class, since the other side is read
     * through its accessors; the chain of && stops at the first value that differs.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ArchiveMetadataDTOV2 that) {
            return archiveId.equals(that.archiveId())
                    && indexName.equals(that.indexName())
                    && documentCount == that.documentCount()
                    && createdAt.equals(that.createdAt())
                    && creationDuration.equals(that.creationDuration())
                    && timestampMin.equals(that.timestampMin())
                    && timestampMax.equals(that.timestampMax())
                    && idMappings.equals(that.idMappings())
                    && sourceHistogram.equals(that.sourceHistogram())
                    && segments.equals(that.segments());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each of the ten values, multiplies by 1000003 and then XORs in that
        // value's hash. Overflow wraps, and equal records give equal results because equals
        // compares the same values.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= archiveId.hashCode();
        h$ *= 1000003;
        h$ ^= indexName.hashCode();
        h$ *= 1000003;
        // XORs the high and low 32-bit halves of the count. For -1, the shifted value is
        // 0x00000000FFFFFFFF, XOR with -1 gives 0xFFFFFFFF00000000, and the int cast keeps the low
        // half, 0.
        h$ ^= (int) ((documentCount >>> 32) ^ documentCount);
        h$ *= 1000003;
        h$ ^= createdAt.hashCode();
        h$ *= 1000003;
        h$ ^= creationDuration.hashCode();
        h$ *= 1000003;
        h$ ^= timestampMin.hashCode();
        h$ *= 1000003;
        h$ ^= timestampMax.hashCode();
        h$ *= 1000003;
        h$ ^= idMappings.hashCode();
        h$ *= 1000003;
        h$ ^= sourceHistogram.hashCode();
        h$ *= 1000003;
        h$ ^= segments.hashCode();
        return h$;
    }

    /**
     * Mutable and unsynchronized. Unset reference fields stay null, and build() reads those nulls
     * to decide whether to construct or to report what is missing.
     */
    static final class Builder extends ArchiveMetadataDTOV2.Builder {
        private @Nullable String archiveId;
        private @Nullable String indexName;
        private long documentCount;
        private @Nullable DateTime createdAt;
        private @Nullable Duration creationDuration;
        private @Nullable DateTime timestampMin;
        private @Nullable DateTime timestampMax;
        private @Nullable IdMappingsDTOV1 idMappings;
        private ImmutableMap.@Nullable Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder$;
        private @Nullable ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;
        private ImmutableSet.@Nullable Builder<ArchiveSegmentDTOV2> segmentsBuilder$;
        private @Nullable ImmutableSet<ArchiveSegmentDTOV2> segments;
        /**
         * Only bit 0 is used, and it stands for documentCount; a long has no null to mark it
         * unset, and 0 is a valid count.
         */
        private byte set$0;

        Builder() {
        }

        @Override
        public ArchiveMetadataDTOV2.Builder archiveId(String archiveId) {
            // Throws at once on null, so a bad archive id is reported by the setter that received
            // it rather than by build().
            if (archiveId == null) {
                throw new NullPointerException("Null archiveId");
            }
            this.archiveId = archiveId;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV2.Builder indexName(String indexName) {
            if (indexName == null) {
                throw new NullPointerException("Null indexName");
            }
            this.indexName = indexName;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV2.Builder documentCount(long documentCount) {
            this.documentCount = documentCount;
            // Setting the flag is what lets a count of 0 pass build().
            set$0 |= 1;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV2.Builder createdAt(DateTime createdAt) {
            if (createdAt == null) {
                throw new NullPointerException("Null createdAt");
            }
            this.createdAt = createdAt;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV2.Builder creationDuration(Duration creationDuration) {
            if (creationDuration == null) {
                throw new NullPointerException("Null creationDuration");
            }
            this.creationDuration = creationDuration;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV2.Builder timestampMin(DateTime timestampMin) {
            if (timestampMin == null) {
                throw new NullPointerException("Null timestampMin");
            }
            this.timestampMin = timestampMin;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV2.Builder timestampMax(DateTime timestampMax) {
            if (timestampMax == null) {
                throw new NullPointerException("Null timestampMax");
            }
            this.timestampMax = timestampMax;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV2.Builder idMappings(IdMappingsDTOV1 idMappings) {
            if (idMappings == null) {
                throw new NullPointerException("Null idMappings");
            }
            this.idMappings = idMappings;
            return this;
        }

        @Override
        ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder() {
            // Lazily creates one builder and returns it on every later call, so entries accumulate
            // across calls until build().
            if (sourceHistogramBuilder$ == null) {
                sourceHistogramBuilder$ = ImmutableMap.builder();
            }
            return sourceHistogramBuilder$;
        }

        @Override
        ImmutableSet.Builder<ArchiveSegmentDTOV2> segmentsBuilder() {
            if (segmentsBuilder$ == null) {
                segmentsBuilder$ = ImmutableSet.builder();
            }
            return segmentsBuilder$;
        }

        @Override
        public ArchiveMetadataDTOV2 build() {
            if (sourceHistogramBuilder$ != null) {
                // buildOrThrow rejects a DateTime key added twice with IllegalArgumentException.
                // The builder is not cleared, so calling build() again rebuilds from it.
                sourceHistogram = sourceHistogramBuilder$.buildOrThrow();
            } else if (sourceHistogram == null) {
                sourceHistogram = ImmutableMap.of();
            }
            if (segmentsBuilder$ != null) {
                // Equal segments collapse to the first one added, with no error, unlike duplicate
                // histogram keys.
                segments = segmentsBuilder$.build();
            } else if (segments == null) {
                segments = ImmutableSet.of();
            }
            // Testing set$0 == 1 equals testing bit 0 here, since no other bit is ever set.
            if (set$0 == 1
                    && archiveId != null
                    && indexName != null
                    && createdAt != null
                    && creationDuration != null
                    && timestampMin != null
                    && timestampMax != null
                    && idMappings != null) {
                return new AutoValue_ArchiveMetadataDTOV2(
                        archiveId,
                        indexName,
                        documentCount,
                        createdAt,
                        creationDuration,
                        timestampMin,
                        timestampMax,
                        idMappings,
                        sourceHistogram,
                        segments);
            }
            // Builds a message listing each absent property with a leading space; for example, a
            // builder with only archiveId and documentCount set reports indexName createdAt
            // creationDuration timestampMin timestampMax idMappings.
            StringBuilder missing = new StringBuilder();
            if (archiveId == null) {
                missing.append(" archiveId");
            }
            if (indexName == null) {
                missing.append(" indexName");
            }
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
            // Throws instead of building a partial record, so a caller must set all eight required
            // values; the histogram and segments are optional.
            throw new IllegalStateException("Missing required properties:" + missing);
        }
    }

}
