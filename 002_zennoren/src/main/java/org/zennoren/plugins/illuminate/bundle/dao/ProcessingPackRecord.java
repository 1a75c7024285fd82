/*
 * Describes one pack inside a bundle as an immutable AutoValue type that Jackson builds through
 * its Builder. Deserialization starts at Builder.create, which fills in defaults, applies each
 * JSON property through its annotated setter, and then calls build. The field-name constants also
 * give DBBundleService its query and update paths, so changing a constant's value changes both the
 * stored JSON name and those queries.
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
import java.util.Set;

import org.graylog2.security.html.HTMLSanitizerConverter;

@JsonAutoDetect
@JsonDeserialize(builder = ProcessingPackRecord.Builder.class)
@AutoValue
public abstract class ProcessingPackRecord {
    /**
     * Tags, category and input types are package-private because DBBundleService uses them to
     * build aggregation paths and to validate requested fields.
     */
    public static final String FIELD_PACK_ID = "pack_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_IS_CORE = "is_core";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_REQUIRED_INDICES = "required_indices";
    public static final String FIELD_REQUIRED_STREAMS = "required_streams";
    public static final String FIELD_REQUIREMENTS = "requirements";
    public static final String FIELD_VERSION_REQUIREMENTS = "version_requirements";
    static final String FIELD_TAGS = "tags";
    private static final String FIELD_VERSION = "version";
    private static final String FIELD_RELEASE_NOTES = "release_notes";
    static final String FIELD_CATEGORY = "category";
    static final String FIELD_INPUT_TYPES = "input_types";
    private static final String FIELD_LICENSE_TYPES = "license";
    private static final String FIELD_INCLUDED_IN_BUNDLE = "included_in_bundle";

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

    @JsonProperty(FIELD_REQUIRED_INDICES)
    public abstract Set<String> requiredIndices();

    @JsonProperty(FIELD_REQUIRED_STREAMS)
    public abstract Set<String> requiredStreams();

    @JsonProperty(FIELD_REQUIREMENTS)
    public abstract List<String> requiredPacks();

    @JsonProperty(FIELD_VERSION_REQUIREMENTS)
    public abstract List<String> versionRequirements();

    @JsonProperty(FIELD_TAGS)
    public abstract List<String> tags();

    @JsonProperty(FIELD_VERSION)
    public abstract Version version();

    /**
     * The sanitizing converter applies only when this value is serialized; deserialized input is
     * stored unchanged.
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

    /**
     * Defaults to true when the JSON omits this property.
     */
    @JsonProperty(FIELD_INCLUDED_IN_BUNDLE)
    public abstract boolean includedInBundle();

    /**
     * Returns a builder pre-filled with this record's values, so one property can be changed while
     * the rest are copied.
     */
    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Because the creator is this factory, properties absent from the JSON keep the defaults
         * set below rather than being left unset.
         */
        @JsonCreator
        public static Builder create() {
            // Pack id, title, description, isCore and enabled have no default, so AutoValue's
            // build throws IllegalStateException if any of them is never set. The version defaults
            // to 0.0.0 and the category to "", the empty value that distinctPackFieldValues
            // filters out.
            return new AutoValue_ProcessingPackRecord.Builder()
                    .requiredPacks(List.of())
                    .versionRequirements(List.of())
                    .tags(List.of())
                    .version(Version.of(0, 0, 0))
                    .releaseNotes("")
                    .category("")
                    .inputTypes(List.of())
                    .licenseTypes(List.of())
                    .includedInBundle(true)
                    .requiredIndices(Set.of())
                    .requiredStreams(Set.of());
        }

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

        @JsonProperty(FIELD_REQUIRED_INDICES)
        public abstract Builder requiredIndices(Set<String> requiredIndices);

        @JsonProperty(FIELD_REQUIRED_STREAMS)
        public abstract Builder requiredStreams(Set<String> requiredStreams);

        @JsonProperty(FIELD_REQUIREMENTS)
        public abstract Builder requiredPacks(List<String> requiredPacks);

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

        /**
         * Produces the record and enforces that every required property has been set.
         */
        public abstract ProcessingPackRecord build();
    }
}
