package org.zennoren.plugins.datalake.iceberg.query;

import org.zennoren.plugins.datalake.iceberg.query.progress.QueryProgressListener;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchJob;
import org.graylog2.database.NotFoundException;

/**
 * The native table-scan implementation reports read failures as an ERROR result and returns
 * partial rows on timeout or cancellation. Callers should check the status rather than rely on
 * exceptions. Only a missing stream table surfaces as NotFoundException.
 */
public interface DataLakeQueryService {
    /**
     * Gets messages from the Data Lake using the specified request parameters, and associates the retrieval operation
     * to a search job record.
     *
     * @param request request to run
     * @param searchJob search job to be updated with retrieved messages, if any
     * @param associatedSearchApiQuery query to which the message retrieval should be associated
     * @param associatedSearchTypeId search type in the query to which this message retrieval should be associated
     * @param queryProgressListener query progress listener
     * @return query result specifying job status and messages, if any
     */
    DataLakeQueryResult query(DataLakeQueryRequest request, SearchJob searchJob, Query associatedSearchApiQuery, String associatedSearchTypeId, QueryProgressListener queryProgressListener) throws NotFoundException;
}
