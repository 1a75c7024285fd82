/*
 * Search type describing one page of the investigations list: paging, attribute filters and a
 * sort, alongside the usual search type fields. Jackson builds it through Builder.create(), which
 * fills defaults before any JSON property is applied, so properties absent from the JSON keep
 * those defaults. build() then gives it an id when none was set. Results come back as the nested
 * Result record, typed with the same name.
 */
package org.zennoren.plugins.securityapp.investigations.searchtype;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.views.search.Filter;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;
import org.graylog2.database.filtering.AttributeFilter;

/**
 * Search type of the investigations widget: one page of investigations, filtered by attributes and
 * sorted by one field.
 */
@AutoValue
@JsonTypeName(InvestigationsList.NAME)
@JsonDeserialize(builder = InvestigationsList.Builder.class)
public abstract class InvestigationsList implements SearchType {
    public static final String NAME = "investigations";
    /**
     * Used by sortWithDefault() whenever no sort was given: newest updated_at first.
     */
    public static final SortConfig DEFAULT_SORT = new SortConfig("updated_at", Direction.DESC);

    public enum Direction {
        ASC, DESC
    }

    /** The field the list is sorted by and the direction. */
    public record SortConfig(@JsonProperty("field") String field, @JsonProperty("direction") Direction direction) {
    }

    @JsonProperty
    public abstract Optional<String> name();

    @JsonProperty
    public abstract Optional<DerivedTimeRange> timerange();

    @JsonProperty
    @Override
    public abstract Optional<BackendQuery> query();

    @JsonProperty
    public abstract Set<String> streams();

    /**
     * Unlike streams, this set gets no default in create() and may stay null.
     */
    @JsonProperty
    @Nullable
    public abstract Set<String> streamCategories();

    @Override
    public abstract String type();

    @JsonProperty
    @Nullable
    @Override
    public abstract String id();

    @Nullable
    public abstract Filter filter();

    @JsonProperty("filters")
    public abstract List<UsedSearchFilter> filters();

    @JsonProperty
    public abstract int page();

    @JsonProperty
    public abstract int perPage();

    @JsonProperty
    public abstract List<AttributeFilter> attributes();

    @JsonProperty
    public abstract Optional<SortConfig> sort();

    /**
     * With sort absent this returns the pair (updated_at, DESC); a given sort is returned
     * unchanged, whatever its field.
     */
    public SortConfig sortWithDefault() {
        return sort().orElse(DEFAULT_SORT);
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // The defaults are type "investigations", no streams, filters or attributes, and page
            // 1 with 10 per page. Because type is set here, JSON without a type still yields this
            // search type's name.
            return new AutoValue_InvestigationsList.Builder()
                    .type(NAME)
                    .streams(Set.of())
                    .filters(List.of())
                    .attributes(List.of())
                    .page(1)
                    .perPage(10);
        }

        @JsonProperty
        public abstract Builder name(@Nullable String name);

        @JsonProperty
        public abstract Builder timerange(@Nullable DerivedTimeRange timerange);

        @JsonProperty
        public abstract Builder query(@Nullable BackendQuery query);

        @JsonProperty
        public abstract Builder streams(Set<String> streams);

        @JsonProperty
        public abstract Builder streamCategories(@Nullable Set<String> streamCategories);

        @JsonProperty
        public abstract Builder type(String type);

        @JsonProperty
        public abstract Builder id(String id);

        /**
         * Lets build() see whether an id was set without building first.
         */
        @Nullable
        abstract String id();

        @JsonProperty
        public abstract Builder filter(@Nullable Filter filter);

        @JsonProperty("filters")
        public abstract Builder filters(List<UsedSearchFilter> filters);

        @JsonProperty
        public abstract Builder page(int page);

        @JsonProperty
        public abstract Builder perPage(int perPage);

        @JsonProperty
        public abstract Builder attributes(List<AttributeFilter> attributes);

        @JsonProperty
        public abstract Builder sort(@Nullable SortConfig sort);

        /**
         * Package-visible final step, reached only through build() so that the id check runs
         * first.
         */
        abstract InvestigationsList autoBuild();

        /** A list without an id gets a random one. */
        public InvestigationsList build() {
            // The id is written back into the builder, so a second build() from the same builder
            // reuses it instead of drawing a new UUID.
            if (id() == null) {
                id(UUID.randomUUID().toString());
            }
            return autoBuild();
        }
    }

    /** One page of investigations and how many match in all. */
    @JsonTypeName(InvestigationsList.NAME)
    public record Result(@JsonProperty("id") String id,
                         @JsonProperty("name") String name,
                         @JsonProperty("investigations") List<InvestigationListItem> investigations,
                         @JsonProperty("total_results") long totalResults) implements SearchType.Result {
        /**
         * Always reports the search type name, so results carry "type": "investigations" next to
         * id, name, investigations and total_results.
         */
        @JsonProperty("type")
        @Override
        public String type() {
            return NAME;
        }
    }
}
