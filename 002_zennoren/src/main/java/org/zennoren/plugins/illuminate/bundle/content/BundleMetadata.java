/*
 * Describes a bundle's metadata file as immutable values that Jackson reads through builders. The
 * top-level object holds the bundle identity, the packs and spotlight packs, and the indices and
 * streams. Each nested type has its own builder, whose create() is the Jackson entry point and
 * whose @JsonIgnoreProperties lets unknown keys pass. The create() methods pre-fill defaults, so a
 * key the file leaves out becomes an empty list or fixed value where a default exists and stays
 * unset elsewhere. Lookup helpers on the top level search the index and stream lists by id.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.github.zafarkhaja.semver.Version;
import com.google.auto.value.AutoValue;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The metadata file of a bundle: the bundle's identity, its packs and spotlight packs, and the
 * indices and streams that the packs require.
 */
@AutoValue
@JsonDeserialize(builder = BundleMetadata.Builder.class)
public abstract class BundleMetadata {
    @JsonProperty("bundle")
    public abstract Bundle bundle();

    /**
     * Nullable and without a builder default, so a file with no spotlight_packs key yields null
     * here rather than an empty list. Callers must check before iterating.
     */
    @JsonProperty("spotlight_packs")
    @Nullable
    public abstract List<SpotlightPack> spotlightPacks();

    /**
     * Has no default in Builder.create(), unlike indices and streams.
     */
    @JsonProperty("packs")
    public abstract List<Pack> packs();

    @JsonProperty("indices")
    public abstract List<Index> indices();

    /**
     * Indices and streams are plain lists, so ids are not checked for uniqueness; the find methods
     * return the first match.
     */
    @JsonProperty("streams")
    public abstract List<BundleMetadata.Stream> streams();

    /**
     * Bundles with a stream list name the index of each stream; older bundles carry the stream
     * fields on each index instead.
     */
    public boolean containsStreams() {
        // False both when the file gives an empty streams list and when it omits the key, because
        // Builder.create() starts streams as an empty list.
        return !streams().isEmpty();
    }

    /**
     * The packs that the bundle itself holds content for.
     */
    public java.util.stream.Stream<Pack> streamPacksIncludedInBundle() {
        // Each call returns a new lazy stream over packs(). Packs whose file leaves out
        // included_in_bundle count as included, since the Pack builder defaults that flag to true.
        return packs().stream().filter(Pack::includedInBundle);
    }

    /**
     * Scans indices in list order and returns the first whose id matches, so with duplicate ids
     * the later ones are never found. Optional.empty() means no match.
     */
    public Optional<Index> findIndex(String id) {
        return indices().stream().filter(index -> index.id().equals(id)).findFirst();
    }

    /**
     * Result order follows indices(), not ids: with indices [a, b, c] and ids [c, a], the result
     * is [a, c]. Ids with no index are skipped silently, and the returned list is unmodifiable.
     */
    public List<Index> findIndices(Collection<String> ids) {
        return indices().stream().filter(index -> ids.contains(index.id())).toList();
    }

    /**
     * Same first-match rule as findIndex, over streams().
     */
    public Optional<BundleMetadata.Stream> findStream(String id) {
        return streams().stream().filter(stream -> stream.id().equals(id)).findFirst();
    }

    /**
     * Like findIndices, keeps the order of streams() and drops unknown ids. contains() is called
     * once per stream, so a List of ids costs a linear scan each time.
     */
    public List<BundleMetadata.Stream> findStreams(Collection<String> ids) {
        return streams().stream().filter(stream -> ids.contains(stream.id())).toList();
    }

    /**
     * Starts from Builder.create(), so metadata built in code gets the same defaults as metadata
     * read from JSON.
     */
    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Unknown keys in a metadata file are skipped instead of failing deserialization; every nested
     * builder carries the same annotation.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Indices and streams start as empty lists so files without those keys still build;
            // bundle and packs get no default.
            return new AutoValue_BundleMetadata.Builder()
                    .indices(List.of())
                    .streams(List.of());
        }

        @JsonProperty("bundle")
        public abstract Builder bundle(Bundle bundle);

        @JsonProperty("spotlight_packs")
        public abstract Builder spotlightPacks(List<SpotlightPack> spotlightPacks);

        @JsonProperty("packs")
        public abstract Builder packs(List<Pack> packs);

        @JsonProperty("indices")
        public abstract Builder indices(List<Index> indices);

        /**
         * Builder.create() calls this with an empty list before any JSON is applied, so a streams
         * key in the file replaces that default.
         */
        @JsonProperty("streams")
        public abstract Builder streams(List<BundleMetadata.Stream> streams);

        public abstract BundleMetadata build();
    }

    /**
     * The bundle's identity. The version has the form "3.2.0" or "v3.2.0".
     */
    @AutoValue
    @JsonDeserialize(builder = Bundle.Builder.class)
    public abstract static class Bundle {
        @JsonProperty("id")
        public abstract String id();

        @JsonProperty("version")
        public abstract String version();

        @JsonProperty("title")
        public abstract String title();

        @JsonProperty("description")
        public abstract String description();

        /**
         * Starts from Builder.create(), the same factory Jackson uses.
         */
        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
            /**
             * No defaults are set, so all four values must come from the file.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_BundleMetadata_Bundle.Builder();
            }

            @JsonProperty("id")
            public abstract Builder id(String id);

            @JsonProperty("version")
            public abstract Builder version(String version);

            @JsonProperty("title")
            public abstract Builder title(String title);

            @JsonProperty("description")
            public abstract Builder description(String description);

            public abstract Bundle build();
        }
    }

    /**
     * A pack of processing content: pipelines by their groups and lookup tables, with the indices
     * or streams that the content routes messages to.
     */
    @AutoValue
    @JsonDeserialize(builder = Pack.Builder.class)
    public abstract static class Pack {
        /**
         * Pack ids are not searched by any lookup here; only index and stream ids are.
         */
        @JsonProperty("id")
        public abstract String id();

        @JsonProperty("title")
        public abstract String title();

        @JsonProperty("description")
        public abstract String description();

        /**
         * Read as sets, so an id repeated in the file counts once; the builder starts both sets
         * empty.
         */
        @JsonProperty("required_indices")
        public abstract Set<String> requiredIndices();

        @JsonProperty("required_streams")
        public abstract Set<String> requiredStreams();

        /**
         * is_core defaults to false; isNotCore() is its negation, for use as a filter.
         */
        @JsonProperty("is_core")
        public abstract boolean isCore();

        /**
         * requirements and version_requirements default to empty lists, so a pack with neither key
         * lists no requirements.
         */
        @JsonProperty("requirements")
        public abstract List<String> requirements();

        @JsonProperty("version_requirements")
        public abstract List<String> versionRequirements();

        /**
         * Nullable with no builder default, so a pack that gives neither root_pipeline_group nor
         * pipeline_groups gets null for both.
         */
        @JsonProperty("root_pipeline_group")
        @Nullable
        public abstract String rootPipelineGroup();

        @JsonProperty("pipeline_groups")
        @Nullable
        public abstract List<String> pipelineGroups();

        @JsonProperty("lookup_tables")
        public abstract List<String> lookupTables();

        @JsonProperty("tags")
        public abstract List<String> tags();

        /**
         * A semver Version value rather than a string, with no default, so every pack must give
         * one.
         */
        @JsonProperty("version")
        public abstract Version version();

        @JsonProperty("release_notes")
        public abstract String releaseNotes();

        /**
         * category and release_notes default to empty strings rather than null.
         */
        @JsonProperty("category")
        public abstract String category();

        @JsonProperty("input_types")
        public abstract List<String> inputTypes();

        /**
         * The Java name licenseTypes differs from the JSON key license; the builder setter carries
         * the same key, so both directions agree.
         */
        @JsonProperty("license")
        public abstract List<String> licenseTypes();

        /**
         * Defaults to true in the builder, and streamPacksIncludedInBundle() filters on it.
         */
        @JsonProperty("included_in_bundle")
        public abstract boolean includedInBundle();

        @JsonIgnore
        public boolean isNotCore() {
            return !isCore();
        }

        @JsonIgnore
        public boolean hasRequiredIndices() {
            // True when at least one index id is listed; the empty default makes it false for
            // packs without required_indices.
            return !requiredIndices().isEmpty();
        }

        @JsonIgnore
        public boolean hasRequiredStreams() {
            return !requiredStreams().isEmpty();
        }

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
            /**
             * Lists that a pack leaves out are empty, and a pack is held by the bundle unless it
             * says otherwise.
             */
            @JsonCreator
            public static Builder create() {
                // Id, title, description and version get no default, and rootPipelineGroup and
                // pipelineGroups stay null unless set.
                return new AutoValue_BundleMetadata_Pack.Builder()
                        .requiredIndices(Set.of())
                        .requiredStreams(Set.of())
                        .isCore(false)
                        .requirements(List.of())
                        .versionRequirements(List.of())
                        .lookupTables(List.of())
                        .tags(List.of())
                        .releaseNotes("")
                        .category("")
                        .inputTypes(List.of())
                        .licenseTypes(List.of())
                        .includedInBundle(true);
            }

            @JsonProperty("id")
            public abstract Builder id(String id);

            @JsonProperty("title")
            public abstract Builder title(String title);

            @JsonProperty("description")
            public abstract Builder description(String description);

            @JsonProperty("required_indices")
            public abstract Builder requiredIndices(Set<String> requiredIndices);

            @JsonProperty("required_streams")
            public abstract Builder requiredStreams(Set<String> requiredStreams);

            @JsonProperty("is_core")
            public abstract Builder isCore(boolean isCore);

            @JsonProperty("requirements")
            public abstract Builder requirements(List<String> requirements);

            @JsonProperty("version_requirements")
            public abstract Builder versionRequirements(List<String> versionRequirements);

            @JsonProperty("root_pipeline_group")
            public abstract Builder rootPipelineGroup(String rootPipelineGroup);

            @JsonProperty("pipeline_groups")
            public abstract Builder pipelineGroups(List<String> pipelineGroups);

            @JsonProperty("lookup_tables")
            public abstract Builder lookupTables(List<String> lookupTables);

            @JsonProperty("tags")
            public abstract Builder tags(List<String> tags);

            @JsonProperty("version")
            public abstract Builder version(Version version);

            @JsonProperty("release_notes")
            public abstract Builder releaseNotes(String releaseNotes);

            @JsonProperty("category")
            public abstract Builder category(String category);

            @JsonProperty("input_types")
            public abstract Builder inputTypes(List<String> inputTypes);

            @JsonProperty("license")
            public abstract Builder licenseTypes(List<String> licenseTypes);

            @JsonProperty("included_in_bundle")
            public abstract Builder includedInBundle(boolean includedInBundle);

            public abstract Pack build();
        }
    }

    /**
     * A spotlight pack: content that is installed from the file at its path in the bundle.
     */
    @AutoValue
    @JsonDeserialize(builder = SpotlightPack.Builder.class)
    public abstract static class SpotlightPack {
        @JsonProperty("id")
        public abstract String id();

        @JsonProperty("title")
        public abstract String title();

        @JsonProperty("description")
        public abstract String description();

        /**
         * Defaults to false, as for Pack.
         */
        @JsonProperty("is_core")
        public abstract boolean isCore();

        @JsonProperty("requirements")
        public abstract List<String> requirements();

        @JsonProperty("version_requirements")
        public abstract List<String> versionRequirements();

        @JsonProperty("tags")
        public abstract List<String> tags();

        @JsonProperty("path")
        public abstract String path();

        @JsonProperty("version")
        public abstract Version version();

        /**
         * release_notes and category default to empty strings, as for Pack.
         */
        @JsonProperty("release_notes")
        public abstract String releaseNotes();

        @JsonProperty("category")
        public abstract String category();

        @JsonProperty("input_types")
        public abstract List<String> inputTypes();

        @JsonProperty("license")
        public abstract List<String> licenseTypes();

        /**
         * Defaults to true. BundleMetadata has no filter over spotlight packs on this flag.
         */
        @JsonProperty("included_in_bundle")
        public abstract boolean includedInBundle();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
            @JsonCreator
            public static Builder create() {
                // Same defaults as Pack, except for the index, stream, pipeline and lookup-table
                // properties, which this type lacks. Id, title, description, path and version get
                // no default.
                return new AutoValue_BundleMetadata_SpotlightPack.Builder()
                        .isCore(false)
                        .requirements(List.of())
                        .versionRequirements(List.of())
                        .tags(List.of())
                        .releaseNotes("")
                        .category("")
                        .inputTypes(List.of())
                        .licenseTypes(List.of())
                        .includedInBundle(true);
            }

            @JsonProperty("id")
            public abstract Builder id(String id);

            @JsonProperty("title")
            public abstract Builder title(String title);

            @JsonProperty("description")
            public abstract Builder description(String description);

            @JsonProperty("is_core")
            public abstract Builder isCore(boolean isCore);

            @JsonProperty("requirements")
            public abstract Builder requirements(List<String> requirements);

            @JsonProperty("version_requirements")
            public abstract Builder versionRequirements(List<String> versionRequirements);

            @JsonProperty("tags")
            public abstract Builder tags(List<String> tags);

            @JsonProperty("path")
            public abstract Builder path(String path);

            @JsonProperty("version")
            public abstract Builder version(Version version);

            @JsonProperty("release_notes")
            public abstract Builder releaseNotes(String releaseNotes);

            @JsonProperty("category")
            public abstract Builder category(String category);

            @JsonProperty("input_types")
            public abstract Builder inputTypes(List<String> inputTypes);

            @JsonProperty("license")
            public abstract Builder licenseTypes(List<String> licenseTypes);

            @JsonProperty("included_in_bundle")
            public abstract Builder includedInBundle(boolean includedInBundle);

            public abstract SpotlightPack build();
        }
    }

    /**
     * An index set that the bundle's packs route messages to, with the file of its index template.
     * Without a stream list, the index also names the stream that routes to it.
     */
    @AutoValue
    @JsonDeserialize(builder = Index.Builder.class)
    public abstract static class Index {
        /**
         * Matched by findIndex() and findIndices().
         */
        @JsonProperty("id")
        public abstract String id();

        @JsonProperty("index_set_title")
        public abstract String indexSetTitle();

        @JsonProperty("index_set_description")
        public abstract String indexSetDescription();

        @JsonProperty("index_set_prefix")
        public abstract String indexSetPrefix();

        @JsonProperty("index_set_template_file")
        public abstract String indexSetTemplateFile();

        /**
         * Nullable, like the three stream_* properties below, so an index may leave it out and
         * callers then see null.
         */
        @JsonProperty("index_update_file")
        @Nullable
        public abstract String indexUpdateFile();

        @JsonProperty("stream_title")
        @Nullable
        public abstract String streamTitle();

        @JsonProperty("stream_description")
        @Nullable
        public abstract String streamDescription();

        /**
         * A list rather than a set, so repeated categories are kept as given.
         */
        @JsonProperty("stream_categories")
        @Nullable
        public abstract List<String> streamCategories();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
            @JsonCreator
            public static Builder create() {
                // No defaults are set, so id and the four index_set_* values must each appear in
                // the file.
                return new AutoValue_BundleMetadata_Index.Builder();
            }

            @JsonProperty("id")
            public abstract Builder id(String id);

            @JsonProperty("index_set_title")
            public abstract Builder indexSetTitle(String indexSetTitle);

            @JsonProperty("index_set_description")
            public abstract Builder indexSetDescription(String indexSetDescription);

            @JsonProperty("index_set_prefix")
            public abstract Builder indexSetPrefix(String indexSetPrefix);

            @JsonProperty("index_set_template_file")
            public abstract Builder indexSetTemplateFile(String indexSetTemplateFile);

            @JsonProperty("index_update_file")
            public abstract Builder indexUpdateFile(String indexUpdateFile);

            @JsonProperty("stream_title")
            public abstract Builder streamTitle(String streamTitle);

            @JsonProperty("stream_description")
            public abstract Builder streamDescription(String streamDescription);

            @JsonProperty("stream_categories")
            public abstract Builder streamCategories(List<String> streamCategories);

            public abstract Index build();
        }
    }

    /**
     * A stream that the bundle's packs route messages to, named with the id of its index.
     */
    @AutoValue
    @JsonDeserialize(builder = BundleMetadata.Stream.Builder.class)
    public abstract static class Stream {
        /**
         * Matched by findStream() and findStreams(); with duplicate ids, only the first is found.
         */
        @JsonProperty("id")
        public abstract String id();

        @JsonProperty("title")
        public abstract String title();

        @JsonProperty("description")
        public abstract String description();

        @JsonProperty("index_set")
        public abstract String indexSet();

        /**
         * Nullable with no builder default, so a stream without categories reads as null, not an
         * empty list.
         */
        @JsonProperty("categories")
        @Nullable
        public abstract List<String> categories();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
            @JsonCreator
            public static Builder create() {
                // No defaults are set, so id, title, description and index_set must all appear.
                return new AutoValue_BundleMetadata_Stream.Builder();
            }

            @JsonProperty("id")
            public abstract Builder id(String id);

            @JsonProperty("title")
            public abstract Builder title(String title);

            @JsonProperty("description")
            public abstract Builder description(String description);

            @JsonProperty("index_set")
            public abstract Builder indexSet(String indexSet);

            @JsonProperty("categories")
            public abstract Builder categories(List<String> categories);

            public abstract BundleMetadata.Stream build();
        }
    }
}
