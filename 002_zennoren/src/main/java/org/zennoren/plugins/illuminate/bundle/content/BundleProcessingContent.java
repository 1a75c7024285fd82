/*
 * Holds a bundle's processing content as an immutable value with six sets, each empty unless set.
 * Jackson builds it by taking a builder from Builder.create and calling the setters named by the
 * JSON keys, so keys that are missing keep their empty sets and keys that are not known are
 * skipped. Each find method scans one set in turn and returns the first element whose id equals
 * the argument. PipelineGroup is read the same way, but it has no defaults.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.RuleDao;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;

/**
 * The processing content of a bundle: pipelines and rules, the groups that bundle the pipelines of a
 * pack, and lookup tables with their caches and data adapters. Each element is found by its id.
 */
@AutoValue
@JsonDeserialize(builder = BundleProcessingContent.Builder.class)
public abstract class BundleProcessingContent {
    @JsonProperty("pipelines")
    public abstract Set<PipelineDao> pipelines();

    @JsonProperty("rules")
    public abstract Set<RuleDao> rules();

    @JsonProperty("lookup_tables")
    public abstract Set<LookupTableDto> lookupTables();

    @JsonProperty("lookup_caches")
    public abstract Set<CacheDto> lookupCaches();

    @JsonProperty("lookup_data_adapters")
    public abstract Set<DataAdapterDto> lookupDataAdapters();

    @JsonProperty("pipeline_groups")
    public abstract Set<PipelineGroup> pipelineGroups();

    /**
     * The argument must not be null, since equals is called on it. An element whose own id is null
     * simply does not match. If two elements share an id, which one comes back depends on the
     * set's iteration order.
     */
    public Optional<PipelineDao> findPipeline(String id) {
        return pipelines().stream().filter(pipeline -> id.equals(pipeline.id())).findFirst();
    }

    public Optional<PipelineGroup> findPipelineGroup(String id) {
        return pipelineGroups().stream().filter(group -> id.equals(group.id())).findFirst();
    }

    public Optional<LookupTableDto> findLookupTable(String id) {
        return lookupTables().stream().filter(table -> id.equals(table.id())).findFirst();
    }

    public Optional<CacheDto> findCache(String id) {
        return lookupCaches().stream().filter(cache -> id.equals(cache.id())).findFirst();
    }

    public Optional<DataAdapterDto> findDataAdapter(String id) {
        return lookupDataAdapters().stream().filter(adapter -> id.equals(adapter.id())).findFirst();
    }

    /**
     * A builder of empty content; the elements that are not set stay empty.
     */
    public static Builder builder() {
        return Builder.create();
    }

    /**
     * With ignoreUnknown, extra keys in the input are dropped instead of failing the whole read.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {
        /**
         * Jackson calls this no-argument factory to get a builder, then the annotated setters,
         * then build().
         */
        @JsonCreator
        public static Builder create() {
            // The build() of an AutoValue builder throws IllegalStateException for any property
            // that is unset and not nullable. Presetting each set to the immutable Set.of() lets
            // content with only some keys, or none, still build.
            return new AutoValue_BundleProcessingContent.Builder()
                    .pipelines(Set.of())
                    .rules(Set.of())
                    .lookupTables(Set.of())
                    .lookupCaches(Set.of())
                    .lookupDataAdapters(Set.of())
                    .pipelineGroups(Set.of());
        }

        @JsonProperty("pipelines")
        public abstract Builder pipelines(Set<PipelineDao> pipelines);

        @JsonProperty("rules")
        public abstract Builder rules(Set<RuleDao> rules);

        @JsonProperty("lookup_tables")
        public abstract Builder lookupTables(Set<LookupTableDto> lookupTables);

        @JsonProperty("lookup_caches")
        public abstract Builder lookupCaches(Set<CacheDto> lookupCaches);

        @JsonProperty("lookup_data_adapters")
        public abstract Builder lookupDataAdapters(Set<DataAdapterDto> lookupDataAdapters);

        @JsonProperty("pipeline_groups")
        public abstract Builder pipelineGroups(Set<PipelineGroup> pipelineGroups);

        public abstract BundleProcessingContent build();
    }

    /**
     * A group of pipelines that a pack names as its root or one of its groups.
     */
    @AutoValue
    @JsonDeserialize(builder = PipelineGroup.Builder.class)
    public abstract static class PipelineGroup {
        @JsonProperty("id")
        public abstract String id();

        @JsonProperty("title")
        public abstract String title();

        @JsonProperty("description")
        public abstract String description();

        @JsonProperty("pipelines")
        public abstract Set<String> pipelines();

        /**
         * Tags is the only property of a group that may be absent; callers must check it for null.
         */
        @JsonProperty("tags")
        @Nullable
        public abstract Set<String> tags();

        /**
         * Unlike the outer builder, this one starts with nothing set.
         */
        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public abstract static class Builder {
            @JsonCreator
            public static Builder create() {
                // There are no defaults here, so input that lacks id, title, description or
                // pipelines makes build() throw IllegalStateException.
                return new AutoValue_BundleProcessingContent_PipelineGroup.Builder();
            }

            @JsonProperty("id")
            public abstract Builder id(String id);

            @JsonProperty("title")
            public abstract Builder title(String title);

            @JsonProperty("description")
            public abstract Builder description(String description);

            @JsonProperty("pipelines")
            public abstract Builder pipelines(Set<String> pipelines);

            @JsonProperty("tags")
            public abstract Builder tags(Set<String> tags);

            public abstract PipelineGroup build();
        }
    }
}
