/*
 * A rows-list search type as read from and written to JSON: the compact constructor fills defaults
 * and replaces collections with immutable copies, and type() always answers NAME.
 * IcebergRowListHandler turns its streams, fields, filters, operator, inclusion type, search-after
 * cursor and limits into a Data Lake request. Inclusion type and search-after get no default and
 * may stay null.
 */
package org.zennoren.plugins.datalake.iceberg.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.iceberg.query.request.SearchAfter;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

/**
 * Search type that reads the rows of one stream's Data Lake table, with field filters, the
 * fields to return, a row limit (size) and a page size for progress reports.
 */
@JsonTypeName(IcebergRowsList.NAME)
public record IcebergRowsList(@JsonProperty("id") String id,
                              @JsonProperty("timerange") Optional<DerivedTimeRange> timerange,
                              @JsonProperty("query") Optional<BackendQuery> query,
                              @JsonProperty("streams") Set<String> streams,
                              @JsonProperty("fields") List<String> fields,
                              @JsonProperty("field_filters") Set<RetrievalFilter> retrievalFieldFilters,
                              @JsonProperty("filters_operator") RetrievalFilter.Operator filtersOperator,
                              @JsonProperty("inclusion_type") IcebergFilter.InclusionType inclusionType,
                              @JsonProperty("search_after") SearchAfter searchAfter,
                              @JsonProperty("size") int size,
                              @JsonProperty("page_size") int pageSize) implements SearchType {
    /**
     * IcebergBackend finds the handler for this search type under this key, through type().
     */
    public static final String NAME = "iceberg-rows";

    /** Defaults: a random id, no streams, fields or filters, AND, 100 rows in pages of 50. */
    @JsonCreator
    public IcebergRowsList {
        // Each instance without an id gets its own random UUID, so two otherwise equal unnamed
        // records are not equal.
        id = id == null ? UUID.randomUUID().toString() : id;
        timerange = timerange == null ? Optional.empty() : timerange;
        query = query == null ? Optional.empty() : query;
        // Set.copyOf drops duplicates and throws NullPointerException on a null element; an empty
        // set makes the handler fall back to the query's streams.
        streams = streams == null ? Set.of() : Set.copyOf(streams);
        fields = fields == null ? List.of() : List.copyOf(fields);
        retrievalFieldFilters = retrievalFieldFilters == null ? Set.of() : Set.copyOf(retrievalFieldFilters);
        filtersOperator = filtersOperator == null ? RetrievalFilter.Operator.AND : filtersOperator;
        // Zero, which is also what an absent int property gives, or a negative value takes the
        // default: size -5 becomes 100, and page size 0 becomes 50.
        size = size <= 0 ? 100 : size;
        pageSize = pageSize <= 0 ? 50 : pageSize;
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return NAME;
    }
}
