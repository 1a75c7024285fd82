/*
 * Prepares Iceberg Data Lake queries: generate takes the query's single search type, finds its
 * handler in an injected map keyed by type name and lets it fill a fresh Iceberg context. Running
 * that context, mapping the result and storing stats happen in the superclass's doRun, which
 * returns an error result when the context holds errors or no request was set.
 */
package org.zennoren.plugins.datalake.iceberg.search;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeNativeIcebergTableScanQueryService;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datalake.iceberg.query.progress.QueryProgressListenerFactory;
import org.zennoren.plugins.datalake.iceberg.query.utils.DataLakeQueryResultToQueryResultMapper;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.QueryExecutionStats;
import org.zennoren.plugins.views.search.engine.monitoring.collection.StatsCollector;
import org.zennoren.plugins.views.search.errors.SearchError;

/**
 * Search backend for the internal Data Lake: reads a stream's Iceberg table with the native table
 * scan. It accepts only search types that have a handler bound under their type.
 */
public class IcebergBackend extends DataLakeQueryBackend<IcebergGeneratedQueryContext, IcebergRowsList> {
    private final Map<String, Provider<IcebergSearchTypeHandler<? extends SearchType>>> searchTypeHandlers;

    @Inject
    public IcebergBackend(
            @Named(DataLakeNativeIcebergTableScanQueryService.DATA_LAKE_NATIVE_ICEBERG_QUERY_SERVICE) DataLakeQueryService dataLakeQueryService,
            StatsCollector<QueryExecutionStats> executionStatsCollector,
            DataLakeQueryResultToQueryResultMapper dataLakeQueryResultToQueryResultMapper,
            QueryProgressListenerFactory queryProgressListenerFactory,
            Map<String, Provider<IcebergSearchTypeHandler<? extends SearchType>>> searchTypeHandlers) {
        // The superclass takes the mapper before the stats collector, the reverse of this
        // constructor's parameter order.
        super(dataLakeQueryService, dataLakeQueryResultToQueryResultMapper, executionStatsCollector, queryProgressListenerFactory);
        this.searchTypeHandlers = searchTypeHandlers;
    }

    @Override
    public IcebergGeneratedQueryContext generate(Query query, Set<SearchError> validationErrors, DateTimeZone timezone) {
        // Throws IllegalStateException for zero or several search types, before any handler is
        // looked up.
        final SearchType searchType = retrieveSearchType(query);
        final Provider<IcebergSearchTypeHandler<? extends SearchType>> handler = searchTypeHandlers.get(searchType.type());
        // A type with no bound handler throws instead of adding a query error, so the caller gets
        // an exception rather than an error result.
        if (handler == null) {
            throw new IllegalStateException("No Data Lake search type handler for search type: " + searchType.type());
        }
        // The context copies the validation errors, so errors the handler adds do not reach the
        // caller's set.
        final IcebergGeneratedQueryContext queryContext = new IcebergGeneratedQueryContext(validationErrors);
        handler.get().generateQueryPart(query, searchType, queryContext);
        return queryContext;
    }
}
