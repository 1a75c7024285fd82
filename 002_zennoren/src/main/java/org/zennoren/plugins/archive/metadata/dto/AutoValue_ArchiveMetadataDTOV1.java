/*
 * Holds one immutable snapshot of archive metadata: index name, document count, creation time and
 * duration, timestamp range, id mappings, a per-time source histogram and a set of segments.
 * Jackson writes each value under a snake_case JSON key. The nested Builder collects values
 * through chained setters, or through lazily created collection builders for the histogram and
 * segments. Its build() checks that every required value was given before it calls the private
 * constructor. Equality, hashing and toString all cover the same nine values in the same order.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.jspecify.annotations.Nullable;

/**
 * Only the Builder below creates instances, so by the time the constructor runs every reference
 * field is non-null and both collections default to empty rather than null.
 */
final class AutoValue_ArchiveMetadataDTOV1 extends ArchiveMetadataDTOV1 {

    private final String indexName;
    private final long documentCount;
    private final DateTime createdAt;
    private final Duration creationDuration;
    private final DateTime timestampMin;
    private final DateTime timestampMax;
    private final IdMappingsDTOV1 idMappings;
    private final ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;
    private final ImmutableSet<ArchiveSegmentDTOV1> segments;

    /**
     * Stores the arguments as given and checks nothing; build(), the only caller shown, has
     * already rejected nulls and filled in empty collections.
     */
    private AutoValue_ArchiveMetadataDTOV1(
            String indexName,
            long documentCount,
            DateTime createdAt,
            Duration creationDuration,
            DateTime timestampMin,
            DateTime timestampMax,
            IdMappingsDTOV1 idMappings,
            ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram,
            ImmutableSet<ArchiveSegmentDTOV1> segments) {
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
     * The annotation puts this value under the JSON key index_name, and every accessor here maps
     * to a snake_case key the same way, so editing a key string changes the serialized form.
     */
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
     * Maps each DateTime bucket to String keys with Long values; it is empty, never null, when the
     * builder received no entries.
     */
    @Override
    @JsonProperty("source_histogram")
    public ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram() {
        return sourceHistogram;
    }

    @Override
    @JsonProperty("segments")
    public ImmutableSet<ArchiveSegmentDTOV1> segments() {
        return segments;
    }

    /**
     * Lists all nine values in declaration order using each value's own toString, so the histogram
     * and segments print in full.
     */
    @Override
    public String toString() {
        return "ArchiveMetadataDTOV1{"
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
     * Accepts any ArchiveMetadataDTOV1, not only this class, because the other side is read
     * through its accessors; documentCount is compared with == and the rest with equals, stopping
     * at the first difference.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ArchiveMetadataDTOV1 that) {
            return indexName.equals(that.indexName())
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
        // Mixes the values in turn: multiply the running hash by 1000003, then XOR in the next
        // value's hash, so the same values in another order give a different result; int overflow
        // simply wraps.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= indexName.hashCode();
        h$ *= 1000003;
        // Folds the long into an int by XORing its high 32 bits with its low 32 bits. For 5 this
        // gives 0 ^ 5 = 5, and for 4294967297 (2^32 + 1) it gives 1 ^ 1 = 0.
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
     * Mutable and unsynchronized. Reference fields stay null until they are set, which is how
     * build() tells which required values are missing.
     */
    static final class Builder extends ArchiveMetadataDTOV1.Builder {
        private @Nullable String indexName;
        private long documentCount;
        private @Nullable DateTime createdAt;
        private @Nullable Duration creationDuration;
        private @Nullable DateTime timestampMin;
        private @Nullable DateTime timestampMax;
        private @Nullable IdMappingsDTOV1 idMappings;
        /**
         * Created only on the first sourceHistogramBuilder() call; while it is null, build() falls
         * back to the sourceHistogram field or an empty map.
         */
        private ImmutableMap.@Nullable Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder$;
        private @Nullable ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;
        private ImmutableSet.@Nullable Builder<ArchiveSegmentDTOV1> segmentsBuilder$;
        private @Nullable ImmutableSet<ArchiveSegmentDTOV1> segments;
        /**
         * Bit 0 records that documentCount() was called, because a primitive long cannot be null
         * and 0 is a legal count.
         */
        private byte set$0;

        Builder() {
        }

        @Override
        public ArchiveMetadataDTOV1.Builder indexName(String indexName) {
            // Failing here names the bad property at the call site instead of leaving it to
            // surface later in build().
            if (indexName == null) {
                throw new NullPointerException("Null indexName");
            }
            this.indexName = indexName;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV1.Builder documentCount(long documentCount) {
            this.documentCount = documentCount;
            // Marks the count as set even when the value is 0.
            set$0 |= 1;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV1.Builder createdAt(DateTime createdAt) {
            if (createdAt == null) {
                throw new NullPointerException("Null createdAt");
            }
            this.createdAt = createdAt;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV1.Builder creationDuration(Duration creationDuration) {
            if (creationDuration == null) {
                throw new NullPointerException("Null creationDuration");
            }
            this.creationDuration = creationDuration;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV1.Builder timestampMin(DateTime timestampMin) {
            if (timestampMin == null) {
                throw new NullPointerException("Null timestampMin");
            }
            this.timestampMin = timestampMin;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV1.Builder timestampMax(DateTime timestampMax) {
            if (timestampMax == null) {
                throw new NullPointerException("Null timestampMax");
            }
            this.timestampMax = timestampMax;
            return this;
        }

        @Override
        public ArchiveMetadataDTOV1.Builder idMappings(IdMappingsDTOV1 idMappings) {
            if (idMappings == null) {
                throw new NullPointerException("Null idMappings");
            }
            this.idMappings = idMappings;
            return this;
        }

        @Override
        ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder() {
            if (sourceHistogramBuilder$ == null) {
                sourceHistogramBuilder$ = ImmutableMap.builder();
            }
            return sourceHistogramBuilder$;
        }

        @Override
        ImmutableSet.Builder<ArchiveSegmentDTOV1> segmentsBuilder() {
            if (segmentsBuilder$ == null) {
                segmentsBuilder$ = ImmutableSet.builder();
            }
            return segmentsBuilder$;
        }

        @Override
        public ArchiveMetadataDTOV1 build() {
            if (sourceHistogramBuilder$ != null) {
                // buildOrThrow throws IllegalArgumentException if the same DateTime key was put
                // twice. The builder is kept, so a later build() rebuilds from it, including any
                // entries added since.
                sourceHistogram = sourceHistogramBuilder$.buildOrThrow();
            } else if (sourceHistogram == null) {
                sourceHistogram = ImmutableMap.of();
            }
            if (segmentsBuilder$ != null) {
                // Unlike the map, ImmutableSet.Builder keeps the first of equal segments and does
                // not fail on duplicates.
                segments = segmentsBuilder$.build();
            } else if (segments == null) {
                segments = ImmutableSet.of();
            }
            // Comparing set$0 to 1 works because bit 0 is the only flag this builder sets.
            if (set$0 == 1
                    && indexName != null
                    && createdAt != null
                    && creationDuration != null
                    && timestampMin != null
                    && timestampMax != null
                    && idMappings != null) {
                return new AutoValue_ArchiveMetadataDTOV1(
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
            // Reached only when something required is absent. Each missing name gets a leading
            // space; for example, no indexName and no documentCount give "Missing required
            // properties: indexName documentCount".
            StringBuilder missing = new StringBuilder();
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
            throw new IllegalStateException("Missing required properties:" + missing);
        }
    }

}
