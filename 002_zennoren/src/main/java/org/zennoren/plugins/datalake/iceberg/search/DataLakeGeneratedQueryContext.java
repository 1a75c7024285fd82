package org.zennoren.plugins.datalake.iceberg.search;

import java.util.HashSet;
import java.util.Set;

import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.views.search.errors.SearchError;

/**
 * What a Data Lake search backend prepares for one query: the request its search type handler
 * builds, and the errors found while preparing it.
 */
public abstract class DataLakeGeneratedQueryContext {
    private final Set<SearchError> errors;

    protected DataLakeGeneratedQueryContext(Set<SearchError> errors) {
        this.errors = errors == null ? new HashSet<>() : new HashSet<>(errors);
    }

    public Set<SearchError> errors() {
        return errors;
    }

    public void addError(SearchError error) {
        errors.add(error);
    }

    public abstract void setDataLakeQueryRequest(DataLakeQueryRequest dataLakeQueryRequest);

    public abstract DataLakeQueryRequest dataLakeQueryRequest();
}
