/*
 * Holds the hot/warm tiering settings as an immutable value: the index lifetime bounds, an
 * optional minimum hot lifetime, whether the warm tier is used, whether indices are archived
 * before deletion, and an optional repository name. Instances are made through the nested Builder,
 * which checks the required values and then calls the private constructor. toBuilder copies every
 * field back into a Builder, so one setting can be changed and the config rebuilt. The getters
 * carry the JSON property names, and equals and hashCode both cover all seven fields.
 */
package org.zennoren.plugins.datatiering.hotwarm;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nullable;

import org.joda.time.Period;

/**
 * Final and package-private, so outside code only ever works with the HotWarmDataTieringConfig
 * type.
 */
final class AutoValue_HotWarmDataTieringConfig extends HotWarmDataTieringConfig {
    private final String type;
    private final Period indexLifetimeMin;
    private final Period indexLifetimeMax;
    /**
     * Null when no minimum hot lifetime is set, since the builder does not require it; the
     * repository name below is optional in the same way.
     */
    private final @Nullable Period indexHotLifetimeMin;
    private final boolean warmTierEnabled;
    private final boolean archiveBeforeDeletion;
    private final @Nullable String warmTierRepositoryName;

    /**
     * Stores the values as given, without checks; the only shown caller is Builder.build, which
     * verifies the required values first.
     */
    private AutoValue_HotWarmDataTieringConfig(String type, Period indexLifetimeMin, Period indexLifetimeMax,
                                               @Nullable Period indexHotLifetimeMin, boolean warmTierEnabled,
                                               boolean archiveBeforeDeletion, @Nullable String warmTierRepositoryName) {
        this.type = type;
        this.indexLifetimeMin = indexLifetimeMin;
        this.indexLifetimeMax = indexLifetimeMax;
        this.indexHotLifetimeMin = indexHotLifetimeMin;
        this.warmTierEnabled = warmTierEnabled;
        this.archiveBeforeDeletion = archiveBeforeDeletion;
        this.warmTierRepositoryName = warmTierRepositoryName;
    }

    @JsonProperty("type")
    @Override
    public String type() {
        return type;
    }

    /**
     * The lifetime property names come from constants on the parent type, so they stay in step
     * with the other users of those constants.
     */
    @JsonProperty(FIELD_INDEX_LIFETIME_MIN)
    @Override
    public Period indexLifetimeMin() {
        return indexLifetimeMin;
    }

    @JsonProperty(FIELD_INDEX_LIFETIME_MAX)
    @Override
    public Period indexLifetimeMax() {
        return indexLifetimeMax;
    }

    @JsonProperty("index_hot_lifetime_min")
    @Override
    public @Nullable Period indexHotLifetimeMin() {
        return indexHotLifetimeMin;
    }

    @JsonProperty("warm_tier_enabled")
    @Override
    public boolean warmTierEnabled() {
        return warmTierEnabled;
    }

    @JsonProperty("archive_before_deletion")
    @Override
    public boolean archiveBeforeDeletion() {
        return archiveBeforeDeletion;
    }

    @JsonProperty("warm_tier_repository_name")
    @Override
    public @Nullable String warmTierRepositoryName() {
        return warmTierRepositoryName;
    }

    @Override
    public String toString() {
        // Prints all seven fields, with unset optional ones shown as null.
        return "HotWarmDataTieringConfig{type=" + type + ", indexLifetimeMin=" + indexLifetimeMin
                + ", indexLifetimeMax=" + indexLifetimeMax + ", indexHotLifetimeMin=" + indexHotLifetimeMin
                + ", warmTierEnabled=" + warmTierEnabled + ", archiveBeforeDeletion=" + archiveBeforeDeletion
                + ", warmTierRepositoryName=" + warmTierRepositoryName + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any HotWarmDataTieringConfig, not just this class, and compares it through its
        // getters. The three required objects are never null here, so plain equals is enough for
        // them; the two nullable fields use Objects.equals.
        if (o instanceof HotWarmDataTieringConfig that) {
            return type.equals(that.type())
                    && indexLifetimeMin.equals(that.indexLifetimeMin())
                    && indexLifetimeMax.equals(that.indexLifetimeMax())
                    && Objects.equals(indexHotLifetimeMin, that.indexHotLifetimeMin())
                    && warmTierEnabled == that.warmTierEnabled()
                    && archiveBeforeDeletion == that.archiveBeforeDeletion()
                    && Objects.equals(warmTierRepositoryName, that.warmTierRepositoryName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so configs that are equal also get
        // equal hashes.
        return Objects.hash(type, indexLifetimeMin, indexLifetimeMax, indexHotLifetimeMin, warmTierEnabled,
                archiveBeforeDeletion, warmTierRepositoryName);
    }

    @Override
    public HotWarmDataTieringConfig.Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Keeps the two flags as boxed Booleans so that an unset flag (null) can be told apart from
     * false when build checks for missing values.
     */
    static final class Builder extends HotWarmDataTieringConfig.Builder {
        private String type;
        private Period indexLifetimeMin;
        private Period indexLifetimeMax;
        private Period indexHotLifetimeMin;
        private Boolean warmTierEnabled;
        private Boolean archiveBeforeDeletion;
        private String warmTierRepositoryName;

        Builder() {
        }

        /**
         * Copies every field from an existing config. The source was itself built through build,
         * so its required fields are already non-null.
         */
        private Builder(HotWarmDataTieringConfig source) {
            this.type = source.type();
            this.indexLifetimeMin = source.indexLifetimeMin();
            this.indexLifetimeMax = source.indexLifetimeMax();
            this.indexHotLifetimeMin = source.indexHotLifetimeMin();
            this.warmTierEnabled = source.warmTierEnabled();
            this.archiveBeforeDeletion = source.archiveBeforeDeletion();
            this.warmTierRepositoryName = source.warmTierRepositoryName();
        }

        @Override
        public HotWarmDataTieringConfig.Builder type(String type) {
            // Each required setter rejects null at once with a message naming the property,
            // whereas the optional setters below accept null.
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public HotWarmDataTieringConfig.Builder indexLifetimeMin(Period indexLifetimeMin) {
            if (indexLifetimeMin == null) {
                throw new NullPointerException("Null indexLifetimeMin");
            }
            this.indexLifetimeMin = indexLifetimeMin;
            return this;
        }

        @Override
        public HotWarmDataTieringConfig.Builder indexLifetimeMax(Period indexLifetimeMax) {
            if (indexLifetimeMax == null) {
                throw new NullPointerException("Null indexLifetimeMax");
            }
            this.indexLifetimeMax = indexLifetimeMax;
            return this;
        }

        @Override
        public HotWarmDataTieringConfig.Builder indexHotLifetimeMin(@Nullable Period indexHotLifetimeMin) {
            this.indexHotLifetimeMin = indexHotLifetimeMin;
            return this;
        }

        @Override
        public HotWarmDataTieringConfig.Builder warmTierEnabled(boolean warmTierEnabled) {
            this.warmTierEnabled = warmTierEnabled;
            return this;
        }

        @Override
        public HotWarmDataTieringConfig.Builder archiveBeforeDeletion(boolean archiveBeforeDeletion) {
            this.archiveBeforeDeletion = archiveBeforeDeletion;
            return this;
        }

        @Override
        public HotWarmDataTieringConfig.Builder warmTierRepositoryName(@Nullable String warmTierRepositoryName) {
            this.warmTierRepositoryName = warmTierRepositoryName;
            return this;
        }

        @Override
        public HotWarmDataTieringConfig build() {
            // Collects every missing required property before failing, so a single error lists
            // them all. For example, with only type set, the message reads "Missing required
            // properties: indexLifetimeMin indexLifetimeMax warmTierEnabled
            // archiveBeforeDeletion".
            String missing = "";
            if (type == null) {
                missing += " type";
            }
            if (indexLifetimeMin == null) {
                missing += " indexLifetimeMin";
            }
            if (indexLifetimeMax == null) {
                missing += " indexLifetimeMax";
            }
            if (warmTierEnabled == null) {
                missing += " warmTierEnabled";
            }
            if (archiveBeforeDeletion == null) {
                missing += " archiveBeforeDeletion";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The two Boolean fields unbox without meeting a null here, because a missing one
            // would already have thrown above.
            return new AutoValue_HotWarmDataTieringConfig(type, indexLifetimeMin, indexLifetimeMax, indexHotLifetimeMin,
                    warmTierEnabled, archiveBeforeDeletion, warmTierRepositoryName);
        }
    }
}
