/*
 * Tests the Data Lake search backend against a fake query service that records every request and
 * answers with one finished row. A shared query builder wraps a single search type, either a rows
 * list or a plain message list, in a query over a fixed one-minute range. Each test runs the
 * backend, then checks the result and which lake reads took place. The three tests cover the
 * stream that a rows list resolves to, a rows list with two streams, and a search type with no
 * Data Lake handler.
 */
package org.zennoren.plugins.datalake.iceberg.search;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datalake.iceberg.query.executionstats.ExecutionStats;
import org.zennoren.plugins.datalake.iceberg.query.progress.NoOpQueryProgressListener;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datalake.iceberg.query.utils.DataLakeQueryResultToQueryResultMapper;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.engine.monitoring.collection.InMemoryStatsCollector;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The internal Data Lake search backend: a rows list reads exactly one stream (its own, else the
 * query's) over the query's time range; anything else is refused before the lake is read.
 */
class IcebergBackendTest {
    /**
     * Spans epoch 0 to 60,000 ms, the first minute. The first test expects the lake request to
     * carry exactly this object.
     */
    private final AbsoluteRange range = AbsoluteRange.create(new DateTime(0, DateTimeZone.UTC), new DateTime(60_000, DateTimeZone.UTC));
    private final List<DataLakeQueryRequest> requests = new ArrayList<>();
    /**
     * Appends every request before answering, so `requests` shows both whether the lake was read
     * and what was asked for. It always returns DONE with a single row whose id is "m1".
     */
    private final DataLakeQueryService queryService = (request, job, query, searchTypeId, listener) -> {
        requests.add(request);
        return new DataLakeQueryResult(SearchJobStatus.DONE, List.of(new DataLakeRow(Map.of("id", "m1"))), new ExecutionStats());
    };
    /**
     * The handler map holds only `IcebergRowsList.NAME`. That is why a `MessageList` finds no
     * handler in the third test.
     */
    private final IcebergBackend backend = new IcebergBackend(queryService, new InMemoryStatsCollector<>(),
            new DataLakeQueryResultToQueryResultMapper(), (jobId, query, searchTypeId, request) -> new NoOpQueryProgressListener(),
            Map.of(IcebergRowsList.NAME, IcebergRowListHandler::new));

    /**
     * Builds a rows list with id "rows", the given streams and the one field "source". The first
     * test reads the 20 back as the request's limit.
     */
    private static IcebergRowsList rows(Set<String> streams) {
        return new IcebergRowsList("rows", Optional.empty(), Optional.empty(), streams, List.of("source"), Set.of(), null, null, null, 20, 10);
    }

    /**
     * `searchType` is an `Object` cast to `SearchType`, so both a rows list and a `MessageList`
     * can be passed in.
     */
    private Query query(Set<String> streams, Object searchType) {
        return Query.builder().id("q1").timerange(range).streams(streams)
                .searchTypes(Set.of((org.zennoren.plugins.views.search.SearchType) searchType)).query(new IcebergBackendQuery(null, "")).build();
    }

    @Test
    void rowsListReadsItsOneStreamOrTheQuerysOverTheQuerysTimeRange() {
        // The rows list names no stream, so the request must fall back to the query's single
        // stream, "query-stream".
        final QueryResult result = backend.run(query(Set.of("query-stream"), rows(Set.of())), ExecutionState.empty());

        assertThat(result.state()).isEqualTo(QueryResult.State.COMPLETED);
        assertThat(result.searchTypes()).containsKey("rows");
        assertThat(requests).singleElement().satisfies(request -> {
            assertThat(request.streamId()).isEqualTo("query-stream");
            assertThat(request.timerange()).isEqualTo(range);
            assertThat(request.limit()).isEqualTo(20);
            assertThat(request.fields()).containsExactly("source");
        });
    }

    @Test
    void moreThanOneStreamIsAnErrorAndNothingIsRead() {
        // The query has no stream and the rows list has two, "a" and "b". The run must return
        // FAILED and leave `requests` empty.
        final QueryResult result = backend.run(query(Set.of(), rows(Set.of("a", "b"))), ExecutionState.empty());

        assertThat(result.state()).isEqualTo(QueryResult.State.FAILED);
        assertThat(result.errors()).singleElement().satisfies(error -> assertThat(error.description()).contains("exactly one stream"));
        assertThat(requests).isEmpty();
    }

    @Test
    void searchTypesWithoutADataLakeHandlerAreRefused() {
        // There is no handler for `MessageList`, so `run` throws `IllegalStateException` instead
        // of returning a FAILED result.
        final Query query = query(Set.of("s1"), new MessageList("list", Optional.empty(), 10, 0));
        assertThatThrownBy(() -> backend.run(query, ExecutionState.empty()))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining(MessageList.NAME);
        assertThat(requests).isEmpty();
    }
}
