package org.zennoren.plugins.datalake.iceberg.search;

import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchType;

/**
 * Turns one kind of search type into the Data Lake request of an Iceberg query.
 *
 * @param <S> the search type handled
 */
public interface IcebergSearchTypeHandler<S extends SearchType> {
    void doGenerateQueryPart(Query query, S searchType, IcebergGeneratedQueryContext queryContext);

    @SuppressWarnings("unchecked")
    default void generateQueryPart(Query query, SearchType searchType, IcebergGeneratedQueryContext queryContext) {
        doGenerateQueryPart(query, (S) searchType, queryContext);
    }
}
