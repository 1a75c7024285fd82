package org.zennoren.plugins.datalake.externaldatalake.common.search;

import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.views.search.Query;

/**
 * Builds the Data Lake request of an external rows list. The request's stream id carries the
 * table id (catalog.schema.table); the connection id stays in the query context.
 */
public class ExternalDataLakeRowListHandler implements ExternalDataLakeSearchTypeHandler<ExternalDataLakeRowsList> {
    @Override
    public void doGenerateQueryPart(Query query, ExternalDataLakeRowsList rowsList, ExternalDataLakeGeneratedQueryContext queryContext) {
        queryContext.setDataLakeQueryRequest(new DataLakeQueryRequest(
                query.effectiveTimeRange(rowsList),
                null,
                rowsList.retrievalFieldFilters(),
                rowsList.fields(),
                rowsList.searchAfter(),
                rowsList.table(),
                rowsList.size(),
                rowsList.pageSize(),
                null,
                rowsList.filtersOperator()));
    }
}
