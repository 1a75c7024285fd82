/*
 * Describes one spotlight pack as an immutable AutoValue record that Jackson reads and writes
 * under the snake_case keys declared below. Reading starts at Builder.create, which fills defaults
 * for eight properties, after which Jackson calls the builder setter annotated with each key
 * present in the JSON and finally build. Keys that are absent keep their defaults. The release
 * notes pass through an HTML sanitizer only when the record is written out.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.github.zafarkhaja.semver.Version;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.security.html.HTMLSanitizerConverter;

@JsonAutoDetect
@JsonDeserialize(builder = SpotlightPackRecord.Builder.class)
@AutoValue
public abstract class SpotlightPackRecord {
    /**
     * Accessors and builder setters share each constant, so the key used for writing and for
     * reading a property cannot drift apart.
     */
    public static final String FIELD_PACK_ID = "pack_id";
    public static final String FIELD_CONTENT_PACK_ID = "content_pack_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_IS_CORE = "is_core";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_PACK_PATH = "pack_path";
    public static final String FIELD_REQUIREMENTS = "requirements";
    public static final String FIELD_VERSION_REQUIREMENTS = "version_requirements";
    /**
     * These keys are private, so they are only referenced inside this class, while the public ones
     * above can be used elsewhere, for example in queries.
     */
    private static final String FIELD_TAGS = "tags";
    private static final String FIELD_VERSION = "version";
    private static final String FIELD_RELEASE_NOTES = "release_notes";
    private static final String FIELD_CATEGORY = "category";
    private static final String FIELD_INPUT_TYPES = "input_types";
    /**
     * The JSON key is "license", not "license_types", so it differs from the accessor name.
     */
    private static final String FIELD_LICENSE_TYPES = "license";
    private static final String FIELD_INCLUDED_IN_BUNDLE = "included_in_bundle";

    @JsonProperty(FIELD_PACK_ID)
    public abstract String packId();

    /**
     * This is the only nullable property, so build accepts a record without a content pack id.
     */
    @Nullable
    @JsonProperty(FIELD_CONTENT_PACK_ID)
    public abstract String contentPackId();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_IS_CORE)
    public abstract boolean isCore();

    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    @JsonProperty(FIELD_PACK_PATH)
    public abstract String packPath();

    /**
     * The JSON key "requirements" maps to requiredProcessingPacks. create gives it no default, so
     * build fails unless it is set.
     */
    @JsonProperty(FIELD_REQUIREMENTS)
    public abstract List<String> requiredProcessingPacks();

    @JsonProperty(FIELD_VERSION_REQUIREMENTS)
    public abstract List<String> versionRequirements();

    @JsonProperty(FIELD_TAGS)
    public abstract List<String> tags();

    /**
     * When the key is absent this holds the default 0.0.0 from create.
     */
    @JsonProperty(FIELD_VERSION)
    public abstract Version version();

    /**
     * The converter runs on serialization only, so release notes are stored as received and
     * sanitized each time they are written out.
     */
    @JsonProperty(FIELD_RELEASE_NOTES)
    @JsonSerialize(converter = HTMLSanitizerConverter.class)
    public abstract String releaseNotes();

    @JsonProperty(FIELD_CATEGORY)
    public abstract String category();

    @JsonProperty(FIELD_INPUT_TYPES)
    public abstract List<String> inputTypes();

    @JsonProperty(FIELD_LICENSE_TYPES)
    public abstract List<String> licenseTypes();

    @JsonProperty(FIELD_INCLUDED_IN_BUNDLE)
    public abstract boolean includedInBundle();

    /**
     * Returns a builder pre-filled with this record's values, so one property can be changed
     * without restating the rest.
     */
    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Jackson begins every read here, so the defaults below are in place before any JSON
         * setter overwrites them. packId, title, description, isCore, enabled, packPath and
         * requiredProcessingPacks get no default, and AutoValue's build throws
         * IllegalStateException if any of them is left unset.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SpotlightPackRecord.Builder()
                    .versionRequirements(List.of())
                    .tags(List.of())
                    .version(Version.of(0, 0, 0))
                    .releaseNotes("")
                    .category("")
                    .inputTypes(List.of())
                    .licenseTypes(List.of())
                    .includedInBundle(true);
        }
        @JsonProperty(FIELD_PACK_ID)
        public abstract Builder packId(String packId);

        @JsonProperty(FIELD_CONTENT_PACK_ID)
        public abstract Builder contentPackId(String contentPackId);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_IS_CORE)
        public abstract Builder isCore(boolean isCore);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_PACK_PATH)
        public abstract Builder packPath(String packPath);

        @JsonProperty(FIELD_REQUIREMENTS)
        public abstract Builder requiredProcessingPacks(List<String> requiredProcessingPacks);

        @JsonProperty(FIELD_VERSION_REQUIREMENTS)
        public abstract Builder versionRequirements(List<String> versionRequirements);

        @JsonProperty(FIELD_TAGS)
        public abstract Builder tags(List<String> tags);

        @JsonProperty(FIELD_VERSION)
        public abstract Builder version(Version version);

        @JsonProperty(FIELD_RELEASE_NOTES)
        public abstract Builder releaseNotes(String releaseNotes);

        @JsonProperty(FIELD_CATEGORY)
        public abstract Builder category(String category);

        @JsonProperty(FIELD_INPUT_TYPES)
        public abstract Builder inputTypes(List<String> inputTypes);

        @JsonProperty(FIELD_LICENSE_TYPES)
        public abstract Builder licenseTypes(List<String> licenseTypes);

        @JsonProperty(FIELD_INCLUDED_IN_BUNDLE)
        public abstract Builder includedInBundle(boolean includedInBundle);

        public abstract SpotlightPackRecord build();
    }
}
