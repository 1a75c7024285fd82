/*
 * Search backend that turns a Query into an ExternalDataLakeGeneratedQueryContext for an external
 * data lake. It hands the named query service, result mapper, stats collector and progress
 * listener factory to DataLakeQueryBackend. generate takes the query's search type and requires it
 * to be an ExternalDataLakeRowsList. It then opens a context bound to that search type's
 * connection id and passes query, search type and context to the handler registered under the
 * search type's type string, which fills the context in.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.search;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Set;

import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datalake.iceberg.query.progress.QueryProgressListenerFactory;
import org.zennoren.plugins.datalake.iceberg.query.utils.DataLakeQueryResultToQueryResultMapper;
import org.zennoren.plugins.datalake.iceberg.search.DataLakeQueryBackend;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.QueryExecutionStats;
import org.zennoren.plugins.views.search.engine.monitoring.collection.StatsCollector;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.joda.time.DateTimeZone;

public class ExternalDataLakeBackend extends DataLakeQueryBackend<ExternalDataLakeGeneratedQueryContext, ExternalDataLakeRowsList> {

    /**
     * Keyed by SearchType.type() strings. A Provider is kept per key, so the handler is obtained
     * through get() on each generate call rather than once at construction.
     */
    private final Map<String, Provider<ExternalDataLakeSearchTypeHandler<? extends SearchType>>> searchTypeHandlers;

    @Inject
    public ExternalDataLakeBackend(
            @Named("external_data_lake_query_service") DataLakeQueryService dataLakeQueryService,
            StatsCollector<QueryExecutionStats> executionStatsCollector,
            DataLakeQueryResultToQueryResultMapper dataLakeQueryResultToQueryResultMapper,
            QueryProgressListenerFactory queryProgressListenerFactory,
            Map<String, Provider<ExternalDataLakeSearchTypeHandler<? extends SearchType>>> searchTypeHandlers
    ) {
        super(dataLakeQueryService, dataLakeQueryResultToQueryResultMapper, executionStatsCollector, queryProgressListenerFactory);
        this.searchTypeHandlers = searchTypeHandlers;
    }

    @Override
    public ExternalDataLakeGeneratedQueryContext generate(Query query, Set<SearchError> validationErrors, DateTimeZone timezone) {
        final var searchType = retrieveSearchType(query);
        // Only ExternalDataLakeRowsList is accepted; any other search type ends in
        // IllegalStateException naming its class.
        if (searchType instanceof ExternalDataLakeRowsList externalDataLakeSearchType) {
            ExternalDataLakeGeneratedQueryContext queryContext =
                    new ExternalDataLakeGeneratedQueryContext(validationErrors, externalDataLakeSearchType.dataLakeConnectionConfigurationId());
            // The handler writes its output into queryContext, and that same object is returned.
            getSearchTypeHandler(externalDataLakeSearchType).generateQueryPart(query, externalDataLakeSearchType, queryContext);
            return queryContext;
        } else {
            throw new IllegalStateException("Query should contain ExternalDataLakeGeneratedQueryContext search type implementation, was: " + searchType.getClass().getName());
        }
    }

    private ExternalDataLakeSearchTypeHandler<? extends SearchType> getSearchTypeHandler(final SearchType searchType) {
        // A type with no registered handler yields null from the map, so the get() call below
        // throws NullPointerException.
        final var handlerProvider = searchTypeHandlers.get(searchType.type());
        return handlerProvider.get();
    }
}
