/*
 * Immutable config for an action that runs a search, built and read from JSON through its
 * AutoValue builder. Type, the use-saved-search flag and parameters are required, so build() fails
 * without them. Saved search, query, streams and stream categories are Optional and stay empty
 * when unset.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;
import java.util.Optional;
import java.util.Set;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.jspecify.annotations.Nullable;

/**
 * The config of a perform-search action as a content pack holds it.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = PerformSearchConfigEntity.Builder.class)
public abstract class PerformSearchConfigEntity {
    @JsonProperty("type")
    public abstract String type();

    /**
     * Held as a value reference rather than a boolean, like the other referenced values here, and
     * required even when no saved search is given.
     */
    @JsonProperty("use_saved_search")
    public abstract ValueReference useSavedSearch();

    @JsonProperty("saved_search")
    public abstract Optional<ValueReference> savedSearch();

    @JsonProperty("parameters")
    public abstract ImmutableMap<String, String> parameters();

    @JsonProperty("query")
    public abstract Optional<ValueReference> query();

    /**
     * Streams and stream categories are plain string sets, not value references. An unset one is
     * an empty Optional, which differs from a set that is present but empty.
     */
    @JsonProperty("streams")
    public abstract Optional<Set<String>> streams();

    @JsonProperty("stream_categories")
    public abstract Optional<Set<String>> streamCategories();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_PerformSearchConfigEntity.Builder();
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("use_saved_search")
        public abstract Builder useSavedSearch(ValueReference useSavedSearch);

        @JsonProperty("saved_search")
        public abstract Builder savedSearch(ValueReference savedSearch);

        /**
         * Required like type: pass an empty map when the search has no parameters.
         */
        @JsonProperty("parameters")
        public abstract Builder parameters(ImmutableMap<String, String> parameters);

        @JsonProperty("query")
        public abstract Builder query(ValueReference query);

        @JsonProperty("streams")
        public abstract Builder streams(Set<String> streams);

        @JsonProperty("stream_categories")
        public abstract Builder streamCategories(Set<String> streamCategories);

        public abstract PerformSearchConfigEntity build();
    }
}
