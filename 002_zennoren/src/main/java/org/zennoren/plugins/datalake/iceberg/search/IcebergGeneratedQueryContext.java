package org.zennoren.plugins.datalake.iceberg.search;

import java.util.Set;

import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.views.search.errors.SearchError;

/**
 * Per-query state of an Iceberg (internal Data Lake) search; the request is filled in by the
 * search type handler.
 */
public class IcebergGeneratedQueryContext extends DataLakeGeneratedQueryContext {
    private DataLakeQueryRequest dataLakeQueryRequest;

    public IcebergGeneratedQueryContext(Set<SearchError> errors) {
        super(errors);
    }

    @Override
    public void setDataLakeQueryRequest(DataLakeQueryRequest dataLakeQueryRequest) {
        this.dataLakeQueryRequest = dataLakeQueryRequest;
    }

    @Override
    public DataLakeQueryRequest dataLakeQueryRequest() {
        return dataLakeQueryRequest;
    }
}
