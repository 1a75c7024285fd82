/*
 * Describes a stored bundle as an immutable record that MongoDB stores and Jackson serializes. It
 * holds the bundle's identity and text, its enabled, cached and previous flags, its processing and
 * spotlight pack lists, and the set of index updates already run. The FIELD_ constants give the
 * JSON and document names in one place. Jackson deserializes through Builder.create(), which
 * presets spotlightPacks, cached and previous, so a document missing those keys still builds.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = BundleRecord.Builder.class)
public abstract class BundleRecord implements MongoEntity {

    private static final String FIELD_ID = "id";
    public static final String FIELD_BUNDLE_ID = "bundle_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_VERSION = "version";
    public static final String FIELD_FILE_ID = "file_id";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_CACHED = "cached";
    public static final String FIELD_PREVIOUS = "previous";
    public static final String FIELD_PROCESSING_PACKS = "packs";
    public static final String FIELD_SPOTLIGHT_PACKS = "spotlight_packs";
    public static final String FIELD_EXECUTED_INDEX_UPDATES = "executed_index_updates";

    @JsonProperty(FIELD_BUNDLE_ID)
    public abstract String bundleId();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_VERSION)
    public abstract String version();

    @JsonProperty(FIELD_FILE_ID)
    public abstract String fileId();

    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    @JsonProperty(FIELD_PREVIOUS)
    public abstract boolean previous();

    @JsonProperty(FIELD_CACHED)
    public abstract boolean cached();

    @JsonProperty(FIELD_PROCESSING_PACKS)
    public abstract List<ProcessingPackRecord> packs();

    @JsonProperty(FIELD_SPOTLIGHT_PACKS)
    public abstract List<SpotlightPackRecord> spotlightPacks();

    /**
     * This may be null, for example in a document written without the key. Callers should go
     * through indexUpdateAlreadyExecuted rather than dereference it.
     */
    @Nullable
    @JsonProperty(FIELD_EXECUTED_INDEX_UPDATES)
    public abstract Set<String> executedIndexUpdates();

    /**
     * Returns true as soon as any processing pack is both enabled and not core. An empty pack list
     * gives false, and spotlight packs are not considered.
     */
    public boolean hasEnabledNonCorePacks(){
        return packs().stream().anyMatch(p -> !p.isCore() && p.enabled());
    }

    /**
     * A null set counts as "nothing executed", so a bundle without the key returns false for every
     * id.
     */
    public boolean indexUpdateAlreadyExecuted(String indexUpdateId){
        return executedIndexUpdates() !=null && executedIndexUpdates().contains(indexUpdateId);
    }

    public abstract Builder toBuilder();

    public static Builder builder() {
        return BundleRecord.Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @JsonCreator
        public static Builder create() {
            // These defaults are applied before Jackson or the caller sets anything, so later
            // explicit setter calls override them. The spotlight list starts empty and mutable.
            return new AutoValue_BundleRecord.Builder().spotlightPacks(new ArrayList<>()).cached(false).previous(false);
        }

        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_BUNDLE_ID)
        public abstract Builder bundleId(String id);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_VERSION)
        public abstract Builder version(String version);

        @JsonProperty(FIELD_FILE_ID)
        public abstract Builder fileId(String fileId);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_CACHED)
        public abstract Builder cached(boolean cached);

        @JsonProperty(FIELD_PREVIOUS)
        public abstract Builder previous(boolean previous);

        @JsonProperty(FIELD_PROCESSING_PACKS)
        public abstract Builder packs(List<ProcessingPackRecord> packs);

        @JsonProperty(FIELD_SPOTLIGHT_PACKS)
        public abstract Builder spotlightPacks(List<SpotlightPackRecord> packs);

        /**
         * Marked nullable so that an absent or null value can be set without failing.
         */
        @JsonProperty(FIELD_EXECUTED_INDEX_UPDATES)
        @Nullable
        public abstract Builder executedIndexUpdates(Set<String> executedIndexUpdates);

        public abstract BundleRecord build();
    }

}
