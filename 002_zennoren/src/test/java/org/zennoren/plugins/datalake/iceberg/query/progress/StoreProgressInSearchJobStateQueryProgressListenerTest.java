/*
 * Checks that StoreProgressInSearchJobStateQueryProgressListener writes a Data Lake query's
 * progress into the SearchJobStateService for one search job. The job is set up with a single
 * query and a single rows search type. setUp calls onQueryStarted before any test, which is what
 * makes state() find an entry. After that, onProgressChanged stores a progress value and partial
 * results rounded down to whole pages of 50 rows. onQueryFinished sets the final status, the
 * progress to 100, the result and the errors.
 */
package org.zennoren.plugins.datalake.iceberg.query.progress;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.datalake.common.search.DataLakeSearchTypeResult;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.zennoren.plugins.datalake.iceberg.query.executionstats.ExecutionStats;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datalake.iceberg.query.utils.DataLakeQueryResultToQueryResultMapper;
import org.zennoren.plugins.datalake.iceberg.search.IcebergRowsList;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.errors.SimpleSearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobState;
import org.zennoren.plugins.views.search.jobs.SearchJobStateService;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * How a Data Lake query's progress reaches the search job state: partial results only in whole
 * pages, progress below 100 until the end, and the final status with its result and errors.
 */
class StoreProgressInSearchJobStateQueryProgressListenerTest {
    /**
     * The search type with id "rows", for stream s1, constructed with the numbers 100 and 50; the
     * 50 matches the page size seen in the assertions below.
     */
    private final IcebergRowsList rowsList = new IcebergRowsList("rows", Optional.empty(), Optional.empty(), Set.of("s1"),
            List.of(), Set.of(), null, null, null, 100, 50);
    /**
     * A query with a single search type and an absolute range from 0 to 1000 ms.
     */
    private final Query query = Query.builder().id("q1").searchTypes(Set.of(rowsList))
            .timerange(AbsoluteRange.create(new DateTime(0, DateTimeZone.UTC), new DateTime(1000, DateTimeZone.UTC))).build();
    /**
     * The request for stream s1 also carries 100 and 50.
     */
    private final DataLakeQueryRequest request = new DataLakeQueryRequest(query.timerange(), null, Set.of(), List.of(), null, "s1", 100, 50, null, null);
    private final SearchJobStateService stateService = new SearchJobStateService();
    private SearchJob searchJob;
    private StoreProgressInSearchJobStateQueryProgressListener listener;

    @BeforeEach
    void setUp() {
        searchJob = new SearchJob(Search.builder().id("search").queries(Set.of(query)).build(), "admin", Map.of());
        // The listener is bound to this search job, query and search-type id. The mapper turns
        // Data Lake results into query results.
        listener = new StoreProgressInSearchJobStateQueryProgressListener(searchJob.getId(), query, "rows", request,
                stateService, new DataLakeQueryResultToQueryResultMapper());
        listener.onQueryStarted(searchJob);
    }

    /**
     * Each row holds only an id of m0, m1 and so on.
     */
    private static List<DataLakeRow> rows(int count) {
        return IntStream.range(0, count).mapToObj(i -> new DataLakeRow(Map.of("id", "m" + i))).toList();
    }

    private SearchJobState state() {
        return stateService.get(searchJob.getId()).orElseThrow();
    }

    /**
     * Reads the rows-result total through a cast, so a result of another type would fail here.
     */
    private static long storedRows(SearchJobState state) {
        return ((DataLakeSearchTypeResult) state.result().searchTypes().get("rows")).result().totalResults();
    }

    @Test
    void partialResultsAreStoredOnlyInWholePagesAndProgressStaysBelowHundred() {
        // 49 rows is less than one page of 50. Progress records 49, but no result is stored yet.
        listener.onProgressChanged(rows(49));
        assertThat(state().progress()).isEqualTo(49);
        assertThat(state().result()).isNull();

        // 80 rows stores one whole page of 50 and marks the result INCOMPLETE, while the progress
        // value is 80.
        listener.onProgressChanged(rows(80));
        assertThat(state().progress()).isEqualTo(80);
        assertThat(storedRows(state())).isEqualTo(50);
        assertThat(state().result().state()).isEqualTo(QueryResult.State.INCOMPLETE);

        // 120 rows: the stored rows are 100, which is two whole pages, and the progress is held at
        // 99 instead of going past 100.
        listener.onProgressChanged(rows(120));
        assertThat(state().progress()).isEqualTo(99);
        assertThat(storedRows(state())).isEqualTo(100);
    }

    @Test
    void finishedQueryStoresItsStatusResultAndErrors() {
        // Finishing with 3 rows stores them all, even though 3 is not a whole page, with status
        // DONE, progress 100 and state COMPLETED.
        listener.onQueryFinished(searchJob, new DataLakeQueryResult(SearchJobStatus.DONE, rows(3), new ExecutionStats()));
        assertThat(state().status()).isEqualTo(SearchJobStatus.DONE);
        assertThat(state().progress()).isEqualTo(100);
        assertThat(storedRows(state())).isEqualTo(3);
        assertThat(state().result().state()).isEqualTo(QueryResult.State.COMPLETED);

        final SimpleSearchError error = new SimpleSearchError("disk gone", true);
        // A second finish overwrites the state with ERROR. The error is stored in the job state
        // and also added to the SearchJob itself.
        listener.onQueryFinished(searchJob, new DataLakeQueryResult(SearchJobStatus.ERROR, List.of(), Set.of(error), new ExecutionStats()));
        assertThat(state().status()).isEqualTo(SearchJobStatus.ERROR);
        assertThat(state().errors()).containsExactly(error);
        assertThat(searchJob.getErrors()).containsExactly(error);
    }
}
