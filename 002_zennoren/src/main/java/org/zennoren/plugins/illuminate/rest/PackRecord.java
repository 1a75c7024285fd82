/*
 * Immutable description of one pack exchanged as JSON, generated by AutoValue with a builder that
 * Jackson can also fill. Each accessor and its builder setter carry the same FIELD_ constant, so
 * written and read JSON keys stay identical. When a Builder is read from JSON, Jackson creates it
 * through Builder.create, calls the annotated setter for each key, and build assembles the record.
 * comparator supplies the order used when sorting packs for display.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Comparator;
import java.util.List;

@AutoValue
@JsonAutoDetect
public abstract class PackRecord {
    /**
     * Each key constant is shared by one accessor and its matching builder setter, so renaming a
     * constant changes both the serialised and the deserialised name at once.
     */
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_PACK_ID = "pack_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_IS_CORE = "is_core";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_REQUIREMENTS = "requirements";
    public static final String FIELD_VERSION_REQUIREMENTS = "version_requirements";
    public static final String FIELD_TAGS = "tags";
    private static final String FIELD_VERSION = "version";
    public static final String FIELD_IS_COMPATIBLE = "is_compatible";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_INPUT_TYPES = "input_types";
    protected static final String FIELD_UPDATE_AVAILABLE = "update_available";
    protected static final String FIELD_IS_NEW = "is_new";
    private static final String FIELD_RELEASE_NOTES = "release_notes";
    /**
     * The JSON key is the singular license, while the accessor and setter are named licenseTypes
     * and hold a list.
     */
    private static final String FIELD_LICENSE_TYPES = "license";
    private static final String FIELD_INCLUDED_IN_BUNDLE = "included_in_bundle";

    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    @JsonProperty(FIELD_PACK_ID)
    public abstract String packId();
    @JsonProperty(FIELD_TITLE)
    public abstract String title();
    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();
    @JsonProperty(FIELD_IS_CORE)
    public abstract boolean isCore();
    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();
    @JsonProperty(FIELD_REQUIREMENTS)
    public abstract List<String> requirements();
    @JsonProperty(FIELD_VERSION_REQUIREMENTS)
    public abstract List<String> versionRequirements();
    @JsonProperty(FIELD_TAGS)
    public abstract List<String> tags();
    @JsonProperty(FIELD_VERSION)
    public abstract String version();
    @JsonProperty(FIELD_IS_COMPATIBLE)
    public abstract boolean isCompatible();
    @JsonProperty(FIELD_UPDATE_AVAILABLE)
    public abstract boolean updateAvailable();
    @JsonProperty(FIELD_IS_NEW)
    public abstract boolean isNew();
    @JsonProperty(FIELD_RELEASE_NOTES)
    public abstract String releaseNotes();
    @JsonProperty(FIELD_CATEGORY)
    public abstract String category();
    @JsonProperty(FIELD_INPUT_TYPES)
    public abstract List<String> inputTypes();
    @JsonProperty(FIELD_LICENSE_TYPES)
    public abstract List<String> licenseTypes();
    @JsonProperty(FIELD_INCLUDED_IN_BUNDLE)
    public abstract boolean includedInBundle();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * AutoValue treats every property here as required and non-null, so build throws if any setter
     * was never called. A reference setter given null, such as from an explicit JSON null, throws
     * as well.
     */
    @AutoValue.Builder
    public static abstract class Builder {
        public abstract PackRecord build();

        @JsonCreator
        public static Builder create() {
            return new AutoValue_PackRecord.Builder();
        }

        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_PACK_ID)
        public abstract Builder packId(String packId);
        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);
        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);
        @JsonProperty(FIELD_IS_CORE)
        public abstract Builder isCore(boolean isCore);
        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);
        @JsonProperty(FIELD_REQUIREMENTS)
        public abstract Builder requirements(List<String> requirements);
        @JsonProperty(FIELD_VERSION_REQUIREMENTS)
        public abstract Builder versionRequirements(List<String> versionRequirements);
        @JsonProperty(FIELD_TAGS)
        public abstract Builder tags(List<String> tags);
        @JsonProperty(FIELD_VERSION)
        public abstract Builder version(String version);
        @JsonProperty(FIELD_UPDATE_AVAILABLE)
        public abstract Builder updateAvailable(boolean updateAvailable);
        @JsonProperty(FIELD_IS_NEW)
        public abstract Builder isNew(boolean isNew);
        @JsonProperty(FIELD_RELEASE_NOTES)
        public abstract Builder releaseNotes(String releaseNotes);
        @JsonProperty(FIELD_CATEGORY)
        public abstract Builder category(String category);
        @JsonProperty(FIELD_INPUT_TYPES)
        public abstract Builder inputTypes(List<String> inputTypes);
        @JsonProperty(FIELD_IS_COMPATIBLE)
        public abstract Builder isCompatible(boolean isCompatible);
        @JsonProperty(FIELD_LICENSE_TYPES)
        public abstract Builder licenseTypes(List<String> licenseTypes);
        @JsonProperty(FIELD_INCLUDED_IN_BUNDLE)
        public abstract Builder includedInBundle(boolean includedInBundle);
    }

    /**
     * Orders new packs first, then packs with an update, then by title ignoring case. Boolean
     * ordering puts false before true, hence the reversals. For example, packs (new=false,
     * update=true, "alpha"), (new=true, update=false, "Zulu") and (new=false, update=false,
     * "Beta") sort as Zulu, alpha, Beta.
     */
    @JsonIgnore
    public static Comparator<PackRecord> comparator() {
        // reversed is applied to the inner updateAvailable comparator on its own. Calling it after
        // thenComparing would reverse the whole chain, including the isNew and title ordering.
        return Comparator.comparing(PackRecord::isNew).reversed()
                .thenComparing(Comparator.comparing(PackRecord::updateAvailable).reversed())
                .thenComparing(PackRecord::title, String.CASE_INSENSITIVE_ORDER);
    }
}
