package org.zennoren.plugins.datalake.iceberg.search;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datalake.iceberg.query.progress.QueryProgressListener;
import org.zennoren.plugins.datalake.iceberg.query.progress.QueryProgressListenerFactory;
import org.zennoren.plugins.datalake.iceberg.query.utils.DataLakeQueryResultToQueryResultMapper;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.QueryBackend;
import org.zennoren.plugins.views.search.engine.QueryExecutionStats;
import org.zennoren.plugins.views.search.engine.monitoring.collection.StatsCollector;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;
import org.graylog2.database.NotFoundException;

/**
 * A search backend that runs a query on the Data Lake. A Data Lake query holds exactly one search
 * type of the backend's kind; its handler turns it into a Data Lake request, the query service
 * reads the rows, and the result is mapped to the query result of that search type.
 *
 * @param <C> the per-query context
 * @param <S> the search type the backend runs
 */
public abstract class DataLakeQueryBackend<C extends DataLakeGeneratedQueryContext, S extends SearchType> implements QueryBackend {
    private final DataLakeQueryService dataLakeQueryService;
    private final DataLakeQueryResultToQueryResultMapper resultMapper;
    private final StatsCollector<QueryExecutionStats> executionStatsCollector;
    private final QueryProgressListenerFactory queryProgressListenerFactory;

    protected DataLakeQueryBackend(DataLakeQueryService dataLakeQueryService,
                                   DataLakeQueryResultToQueryResultMapper resultMapper,
                                   StatsCollector<QueryExecutionStats> executionStatsCollector,
                                   QueryProgressListenerFactory queryProgressListenerFactory) {
        this.dataLakeQueryService = dataLakeQueryService;
        this.resultMapper = resultMapper;
        this.executionStatsCollector = executionStatsCollector;
        this.queryProgressListenerFactory = queryProgressListenerFactory;
    }

    /** Prepares the Data Lake request of the query; errors found on the way go into the context. */
    public abstract C generate(Query query, Set<SearchError> validationErrors, DateTimeZone timezone);

    /** The one search type of a Data Lake query; a query with none or several is refused. */
    protected SearchType retrieveSearchType(Query query) {
        if (query.searchTypes().size() != 1) {
            throw new IllegalStateException(String.format(Locale.US,
                    "A Data Lake query must hold exactly one search type, query <%s> holds %d.", query.id(), query.searchTypes().size()));
        }
        return query.searchTypes().iterator().next();
    }

    @Override
    public QueryResult run(Query query, ExecutionState executionState) {
        final SearchJob searchJob = new SearchJob(Search.builder().queries(Set.of(query)).build(), null, Map.of());
        return doRun(searchJob, query, generate(query, new HashSet<>(), DateTimeZone.UTC));
    }

    /** Runs the prepared request for the search job; the job's state follows the query's progress. */
    public QueryResult doRun(SearchJob searchJob, Query query, C queryContext) {
        final SearchType searchType = retrieveSearchType(query);
        if (!queryContext.errors().isEmpty() || queryContext.dataLakeQueryRequest() == null) {
            return resultMapper.toResult(null, query, searchType.id(), queryContext.errors(), SearchJobStatus.ERROR);
        }
        final QueryProgressListener listener = queryProgressListenerFactory.create(
                searchJob.getId(), query, searchType.id(), queryContext.dataLakeQueryRequest());
        try {
            final DataLakeQueryResult result = dataLakeQueryService.query(queryContext.dataLakeQueryRequest(), searchJob, query, searchType.id(), listener);
            final QueryResult queryResult = resultMapper.toResult(result, query, searchType.id());
            executionStatsCollector.storeStats(queryResult.executionStats());
            return queryResult;
        } catch (NotFoundException e) {
            final SearchError error = e::getMessage;
            return resultMapper.toResult(null, query, searchType.id(), Set.of(error), SearchJobStatus.ERROR);
        }
    }
}
