/*
 * Per-query context that carries the validation errors, a data-lake connection id fixed at
 * construction, and a DataLakeQueryRequest filled in later through setDataLakeQueryRequest.
 * ExternalDataLakeBackend creates it and passes it to a search type handler.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.search;

import java.util.Set;

import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datalake.iceberg.search.DataLakeGeneratedQueryContext;
import org.zennoren.plugins.views.search.errors.SearchError;

public class ExternalDataLakeGeneratedQueryContext extends DataLakeGeneratedQueryContext {

    /**
     * Null until setDataLakeQueryRequest is called, so dataLakeQueryRequest() returns null if read
     * before that.
     */
    private DataLakeQueryRequest dataLakeQueryRequest;
    private String dataLakeConnectionConfigurationId;

    public ExternalDataLakeGeneratedQueryContext(Set<SearchError> errors, String dataLakeConnectionConfigurationId) {
        super(errors);
        this.dataLakeConnectionConfigurationId = dataLakeConnectionConfigurationId;
    }

    public String dataLakeConnectionConfigurationId() {
        return dataLakeConnectionConfigurationId;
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
