/*
 * Declares the JSON-mapped backend query for external data lake searches: an optional type and a
 * required query string. It is registered under the NAME type id and supports only
 * ExternalDataLakeRowsList search types.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.search;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.auto.value.AutoValue;

import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;

@JsonAutoDetect
@JsonTypeName(ExternalDataLakeBackendQuery.NAME)
@AutoValue
public abstract class ExternalDataLakeBackendQuery implements BackendQuery {
    public static final String NAME = "data_lake_external_data_lake";

    @Nullable
    public abstract String type();

    @Override
    @JsonProperty
    public abstract String queryString();

    @JsonIgnore
    public Set<Class<? extends SearchType>> supportedSearchTypes() {
        return Set.of(ExternalDataLakeRowsList.class);
    }

    /**
     * Jackson deserializes through this method from the keys type and query_string. An absent or
     * null query_string reaches the constructor as null and is rejected with NullPointerException.
     */
    @JsonCreator
    public static ExternalDataLakeBackendQuery create(@JsonProperty("type") String type,
                                                      @JsonProperty("query_string") String queryString) {
        return new AutoValue_ExternalDataLakeBackendQuery(type, queryString);
    }
}
