package org.zennoren.plugins.datalake.iceberg.search;

import java.util.Locale;
import java.util.Set;

import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.errors.QueryError;

/**
 * Builds the Data Lake request of an Iceberg rows list: one stream (the search type's, else the
 * query's), the effective time range, the filters, fields and limits of the search type.
 */
public class IcebergRowListHandler implements IcebergSearchTypeHandler<IcebergRowsList> {
    @Override
    public void doGenerateQueryPart(Query query, IcebergRowsList rowsList, IcebergGeneratedQueryContext queryContext) {
        final Set<String> streams = rowsList.streams().isEmpty() ? query.usedStreamIds() : rowsList.streams();
        if (streams.size() != 1) {
            queryContext.addError(new QueryError(query, String.format(Locale.US,
                    "A Data Lake search reads exactly one stream, the search type <%s> names %d.", rowsList.id(), streams.size())));
            return;
        }
        queryContext.setDataLakeQueryRequest(new DataLakeQueryRequest(
                query.effectiveTimeRange(rowsList),
                rowsList.inclusionType(),
                rowsList.retrievalFieldFilters(),
                rowsList.fields(),
                rowsList.searchAfter(),
                streams.iterator().next(),
                rowsList.size(),
                rowsList.pageSize(),
                null,
                rowsList.filtersOperator()));
    }
}
