package org.zennoren.plugins.datalake.iceberg.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import org.zennoren.plugins.views.search.engine.BackendQuery;

/**
 * JSON form of a query for the internal Data Lake (Iceberg) backend, tagged with NAME as its type
 * id. The query string is kept as given; the rows are chosen by the search type's filters.
 */
@JsonTypeName(IcebergBackendQuery.NAME)
public record IcebergBackendQuery(@JsonProperty("type") String type,
                                  @JsonProperty("query_string") String queryString) implements BackendQuery {
    public static final String NAME = "data_lake_iceberg";

    @JsonCreator
    public IcebergBackendQuery {
        type = type == null ? NAME : type;
        queryString = queryString == null ? "" : queryString;
    }
}
