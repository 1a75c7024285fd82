/*
 * Defines the "logs" search type: a specification for listing messages with a page size, sort
 * order, optional field selection, a tie breaker and an after value. Jackson builds it through
 * Builder.createDefault, which starts from the defaults in builder(), so JSON needs to supply only
 * the properties that differ. applyExecutionContext copies a searchAfter value from the execution
 * state into a new instance. toContentPackEntity copies the properties into a LogsListEntity, with
 * streams passed through mappedStreams. Result carries the returned messages, the total count, the
 * effective absolute time range and an after value.
 */
package org.zennoren.plugins.enterprise.search.searchtypes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.zennoren.plugins.enterprise.search.contentpacks.LogsListEntity;
import org.zennoren.plugins.views.search.Filter;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.rest.SearchTypeExecutionState;
import org.zennoren.plugins.views.search.searchtypes.Sort;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;
import org.zennoren.plugins.views.search.timeranges.OffsetRange;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.model.entities.SearchTypeEntity;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.indexer.searches.timeranges.KeywordRange;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;

@JsonTypeName(LogsList.NAME)
@JsonDeserialize(builder = LogsList.Builder.class)
@AutoValue
public abstract class LogsList implements SearchType {
    public static final String NAME = "logs";

    public abstract String type();

    @Override
    @JsonProperty
    @Nullable
    public abstract String id();

    @JsonProperty
    public abstract Optional<String> name();

    @Nullable
    public abstract Filter filter();

    @JsonProperty
    public abstract int size();

    @JsonProperty
    @Nullable
    public abstract List<Object> after();

    @JsonProperty
    public abstract Sort.Order sort();

    @JsonProperty
    public abstract Optional<Set<String>> fields();

    public boolean isExportable() {
        return true;
    }

    @JsonProperty("tie_breaker")
    public abstract Optional<String> tieBreaker();

    /**
     * Presets type "logs", size 150, an empty stream set and DESC sort, so the four properties
     * autoBuild requires are already set and builder().build() succeeds with nothing else; id is
     * left null for build() to fill.
     */
    @JsonCreator
    public static Builder builder() {
        return new AutoValue_LogsList.Builder()
                .type(NAME)
                .size(150)
                .streams(Collections.emptySet())
                .sort(Sort.Order.DESC);
    }

    public abstract Builder toBuilder();

    /**
     * Returns a changed copy only when state is non-null and has a searchAfter value; otherwise it
     * returns this unchanged. The copy keeps the same id, because toBuilder carries it over and
     * build generates a new id only when it is null.
     */
    public SearchType applyExecutionContext(SearchTypeExecutionState state) {
        if (state != null && state.searchAfter() != null) {
            return toBuilder().after(state.searchAfter()).build();
        }

        return this;
    }

    /**
     * Each Optional property is unwrapped with orElse(null), so an empty value reaches the entity
     * builder as null; streams are not copied directly but translated through mappedStreams using
     * the given descriptor ids.
     */
    @Override
    public SearchTypeEntity toContentPackEntity(EntityDescriptorIds entityDescriptorIds) {
        return LogsListEntity.builder()
                .id(id())
                .type(type())
                .after(after())
                .query(query().orElse(null))
                .streams(mappedStreams(entityDescriptorIds))
                .filter(filter())
                .fields(fields().orElse(null))
                .name(name().orElse(null))
                .timerange(timerange().orElse(null))
                .sort(sort())
                .size(size())
                .tieBreaker(tieBreaker().orElse(null))
                .build();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Serves as the builder's Jackson creator, so deserialization begins from the defaults in
         * LogsList.builder(), and any property absent from the JSON keeps its default value.
         */
        @JsonCreator
        public static Builder createDefault() {
            return LogsList.builder();
        }

        @JsonProperty
        public abstract Builder type(String type);

        @JsonProperty
        public abstract Builder id(@Nullable String id);

        abstract String id();

        @JsonProperty
        public abstract Builder name(@Nullable String name);

        @JsonProperty
        public abstract Builder filter(@Nullable Filter filter);

        /**
         * JSON entry point for timerange: the existing "type" property picks one of the four
         * listed TimeRange classes, and a non-null value is wrapped with DerivedTimeRange.of
         * before it reaches the abstract setter; null passes through and ends as an empty
         * Optional.
         */
        @JsonProperty
        @JsonTypeInfo(
                use = JsonTypeInfo.Id.NAME,
                include = JsonTypeInfo.As.EXISTING_PROPERTY,
                property = "type",
                visible = true
        )
        @JsonSubTypes({
                @JsonSubTypes.Type(value = AbsoluteRange.class, name = "absolute"),
                @JsonSubTypes.Type(value = RelativeRange.class, name = "relative"),
                @JsonSubTypes.Type(value = KeywordRange.class, name = "keyword"),
                @JsonSubTypes.Type(value = OffsetRange.class, name = "offset")
        })
        public Builder timerange(@Nullable TimeRange timerange) {
            return timerange(timerange == null ? null : DerivedTimeRange.of(timerange));
        }

        public abstract Builder timerange(@Nullable DerivedTimeRange timerange);

        @JsonProperty
        public abstract Builder query(@Nullable BackendQuery query);

        @JsonProperty
        public abstract Builder streams(Set<String> streams);

        @JsonProperty
        public abstract Builder size(int size);

        @JsonProperty
        public abstract Builder sort(Sort.Order sort);

        @JsonProperty
        public abstract Builder after(List<Object> after);

        @JsonProperty
        public abstract Builder fields(Set<String> fields);

        @JsonProperty("tie_breaker")
        public abstract Builder tieBreaker(@Nullable String tieBreaker);

        /**
         * Convenience overload that collects the names into a set, so duplicates collapse and
         * order is not kept; for example fields("a", "b", "a") stores {a, b}.
         */
        public Builder fields(String... fields) {
            return fields(Arrays.stream(fields).collect(Collectors.toSet()));
        }

        abstract LogsList autoBuild();

        /**
         * Assigns a random UUID string as the id when none was set, so every built LogsList has a
         * non-null id even though the property is nullable; an id that came from JSON or toBuilder
         * is kept.
         */
        public LogsList build() {
            if (this.id() == null) {
                this.id(UUID.randomUUID().toString());
            }
            return autoBuild();
        }
    }

    /**
     * NON_ABSENT leaves null values, such as after, and empty Optionals out of the serialized
     * result; type() is fixed to "logs" instead of being stored.
     */
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    @AutoValue
    public static abstract class Result implements SearchType.Result {
        @JsonProperty
        public abstract String id();
        @JsonProperty
        public String type() {
            return NAME;
        }

        @JsonProperty
        public abstract List<ResultMessageSummary> messages();

        @JsonProperty
        public abstract AbsoluteRange effectiveTimerange();
        @JsonProperty
        public abstract long totalResults();

        @JsonProperty
        @Nullable
        public abstract List<Object> after();

        public static Builder builder() {
            return new AutoValue_LogsList_Result.Builder();
        }

        /**
         * Shortcut that starts a Result builder with its id already set to the given search type
         * id.
         */
        public static Builder result(String searchTypeId) {
            return builder().id(searchTypeId);
        }

        @AutoValue.Builder
        public static abstract class Builder {
            public abstract Builder id(String id);
            public abstract Builder name(@Nullable String name);
            public abstract Builder messages(List<ResultMessageSummary> messages);
            public abstract Builder totalResults(long totalResults);
            public abstract Builder effectiveTimerange(AbsoluteRange effectiveTimerange);

            public abstract Builder after(@Nullable List<Object> after);

            public abstract Result build();
        }
    }
}
