package org.zennoren.plugins.datalake.externaldatalake.common.search;

import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchType;

/**
 * Turns one kind of search type into the Data Lake request of an external data lake query.
 *
 * @param <S> the search type handled
 */
public interface ExternalDataLakeSearchTypeHandler<S extends SearchType> {
    void doGenerateQueryPart(Query query, S searchType, ExternalDataLakeGeneratedQueryContext queryContext);

    @SuppressWarnings("unchecked")
    default void generateQueryPart(Query query, SearchType searchType, ExternalDataLakeGeneratedQueryContext queryContext) {
        doGenerateQueryPart(query, (S) searchType, queryContext);
    }
}
