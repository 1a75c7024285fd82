/*
 * Defines an immutable AutoValue search type for one read of an external data lake table, created
 * from JSON through its builder. Deserialization calls Builder.create, which starts from the
 * defaults in builder(), so properties absent from the JSON keep those defaults. build then
 * assigns a random id when none was given. ExternalDataLakeRowListHandler turns an instance into a
 * Data Lake request, and ExternalDataLakeQueryService reads dataLakeConnectionConfigurationId to
 * pick the connection.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.search;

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

import org.zennoren.plugins.datalake.iceberg.query.request.SearchAfter;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.zennoren.plugins.views.search.Filter;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

/**
 * Search type that reads rows of one table of an external data lake (a connection configuration
 * and a table), with field filters, a row limit (size) and a page size.
 */
@AutoValue
@JsonTypeName(ExternalDataLakeRowsList.NAME)
@JsonDeserialize(builder = ExternalDataLakeRowsList.Builder.class)
public abstract class ExternalDataLakeRowsList implements SearchType {
    /**
     * The same string is written as the type property and used as the JSON type name, so one value
     * identifies this search type in both places.
     */
    public static final String NAME = "external-data-lake-rows";

    @Override
    @JsonProperty("type")
    public abstract String type();

    @JsonProperty
    public abstract Optional<String> name();

    /**
     * Nullable and without a default, unlike filters, which builder() sets to an empty list.
     */
    @JsonProperty("filter")
    @Nullable
    public abstract Filter filter();

    @JsonProperty("filters")
    public abstract List<UsedSearchFilter> filters();

    @Override
    @JsonProperty
    public abstract Optional<DerivedTimeRange> timerange();

    @Override
    @JsonProperty
    public abstract Optional<BackendQuery> query();

    @Override
    @JsonProperty
    public abstract Set<String> streams();

    /**
     * builder() gives this no default, so it stays null when the JSON omits it.
     */
    @JsonProperty
    @Nullable
    public abstract Set<String> streamCategories();

    /**
     * Marked nullable, yet build always fills it, so every built instance carries an id.
     */
    @Override
    @JsonProperty
    @Nullable
    public abstract String id();

    @JsonProperty
    public abstract List<String> fields();

    @JsonProperty("field_filters")
    public abstract Set<RetrievalFilter> retrievalFieldFilters();

    @JsonProperty("filters_operator")
    public abstract RetrievalFilter.Operator filtersOperator();

    /**
     * The connection id that the query service passes to the service chooser. builder() gives it
     * no default, so autoBuild fails when the JSON lacks data_lake_id.
     */
    @JsonProperty("data_lake_id")
    public abstract String dataLakeConnectionConfigurationId();

    /**
     * The handler passes this as the request's stream id, and the query service derives the
     * catalog name from it. Like data_lake_id, it has no default and must be given.
     */
    @JsonProperty("table_id")
    public abstract String table();

    @JsonProperty
    @Nullable
    public abstract SearchAfter searchAfter();

    @JsonProperty
    public abstract int size();

    @JsonProperty("page_size")
    public abstract int pageSize();

    /**
     * A copy built from toBuilder keeps the same id, because the id is already set and build does
     * not replace it.
     */
    public abstract Builder toBuilder();

    /**
     * Defaults: type NAME, no filters, streams, fields or field filters, AND operator, 100 rows in
     * pages of 50.
     */
    public static Builder builder() {
        // Properties that are neither Optional nor nullable and are not set here, such as
        // data_lake_id and table_id, make autoBuild throw when left unset. Optional ones default
        // to empty.
        return new AutoValue_ExternalDataLakeRowsList.Builder()
                .type(NAME)
                .filters(List.of())
                .streams(Set.of())
                .fields(List.of())
                .retrievalFieldFilters(Set.of())
                .filtersOperator(RetrievalFilter.Operator.AND)
                .size(100)
                .pageSize(50);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson's entry point for deserialization; delegating to builder() is what gives JSON
         * input the defaults.
         */
        @JsonCreator
        public static Builder create() {
            return ExternalDataLakeRowsList.builder();
        }

        @JsonProperty
        public abstract Builder type(String type);

        @JsonProperty
        public abstract Builder name(@Nullable String name);

        @JsonProperty
        public abstract Builder filter(@Nullable Filter filter);

        @JsonProperty
        public abstract Builder filters(List<UsedSearchFilter> filters);

        @JsonProperty
        public abstract Builder timerange(@Nullable DerivedTimeRange timerange);

        @JsonProperty
        public abstract Builder query(@Nullable BackendQuery query);

        @JsonProperty
        public abstract Builder streams(Set<String> streams);

        @JsonProperty
        public abstract Builder streamCategories(@Nullable Set<String> streamCategories);

        @JsonProperty
        public abstract Builder id(@Nullable String id);

        /**
         * An AutoValue builder getter that lets build test whether an id has been set; it returns
         * null until one is.
         */
        @Nullable
        abstract String id();

        @JsonProperty
        public abstract Builder fields(List<String> fields);

        @JsonProperty("field_filters")
        public abstract Builder retrievalFieldFilters(Set<RetrievalFilter> retrievalFieldFilters);

        @JsonProperty("filters_operator")
        public abstract Builder filtersOperator(RetrievalFilter.Operator filtersOperator);

        @JsonProperty("data_lake_id")
        public abstract Builder dataLakeConnectionConfigurationId(String dataLakeConnectionConfigurationId);

        @JsonProperty("table_id")
        public abstract Builder table(String table);

        @JsonProperty
        public abstract Builder searchAfter(@Nullable SearchAfter searchAfter);

        @JsonProperty
        public abstract Builder size(int size);

        @JsonProperty("page_size")
        public abstract Builder pageSize(int pageSize);

        abstract ExternalDataLakeRowsList autoBuild();

        /** Without an id, each build gets a random one. */
        public ExternalDataLakeRowsList build() {
            // The id is set on the builder itself, so a second build from the same builder reuses
            // the first random id instead of drawing a new one.
            if (id() == null) {
                id(UUID.randomUUID().toString());
            }
            return autoBuild();
        }
    }
}
