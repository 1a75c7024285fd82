/*
 * Records the progress of one data lake query in the search job state kept by
 * SearchJobStateService. onQueryStarted creates the state. onProgressChanged is called with the
 * growing list of rows collected so far and writes either only a percentage or a partial result
 * made of complete pages. onQueryFinished writes the final status, errors and rows. Progress
 * writes and the final read address the state by searchJobId, so a state under that id has to
 * exist before them, and the only mutable field, rowsStoredSoFar, carries the count of rows
 * already written from one progress call to the next.
 */
package org.zennoren.plugins.datalake.iceberg.query.progress;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datalake.iceberg.query.utils.DataLakeQueryResultToQueryResultMapper;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.jobs.SearchJobState;
import org.zennoren.plugins.views.search.jobs.SearchJobStateService;
import org.zennoren.plugins.views.search.jobs.SearchJobStatus;

/**
 * {@link QueryProgressListener} that stores progress by intermittently updating {@link SearchJobState} in MongoDB.
 */
public class StoreProgressInSearchJobStateQueryProgressListener implements QueryProgressListener {

    private final SearchJobStateService searchJobStateService;
    private final DataLakeQueryResultToQueryResultMapper dataLakeQueryResultToQueryResultMapper;
    private final String searchJobId;
    private final Query associatedSearchApiQuery;
    private final String associatedSearchTypeId;
    private final DataLakeQueryRequest request;
    /**
     * Number of rows in the last partial result written; starts at 0 and is compared with the next
     * rows list to decide whether a new full page has arrived.
     */
    private int rowsStoredSoFar;

    @Inject
    public StoreProgressInSearchJobStateQueryProgressListener(
            @Assisted("jobid") String searchJobId,
            @Assisted("query") Query associatedSearchApiQuery,
            @Assisted("search") String associatedSearchTypeId,
            @Assisted("request") DataLakeQueryRequest request,
            SearchJobStateService searchJobStateService,
            DataLakeQueryResultToQueryResultMapper dataLakeQueryResultToQueryResultMapper) {
        this.searchJobStateService = searchJobStateService;
        this.dataLakeQueryResultToQueryResultMapper = dataLakeQueryResultToQueryResultMapper;
        this.searchJobId = searchJobId;
        this.associatedSearchApiQuery = associatedSearchApiQuery;
        this.associatedSearchTypeId = associatedSearchTypeId;
        this.request = request;
        this.rowsStoredSoFar = 0;
    }

    @Override
    public void onQueryStarted(SearchJob searchJob) {
        // Creates a fresh job state keyed by the search job's own identifier and tied to the
        // search API query; later updates look the state up by searchJobId.
        searchJobStateService.create(SearchJobState.createNewJob(searchJob.getSearchJobIdentifier(), associatedSearchApiQuery));
    }

    @Override
    public void onProgressChanged(List<DataLakeRow> rows) {
        // An empty list writes nothing, not even a progress percentage.
        if (!rows.isEmpty()) {
            final boolean limitReached = rows.size() >= request.limit();
            // Example with pageSize 50 and limit 120: 60 rows store 50 and set rowsStoredSoFar to
            // 50; 90 rows only update progress to 75; 120 rows reach the limit and store all 120;
            // a later call with more rows only updates progress, because rowsStoredSoFar is no
            // longer below the limit.
            if (atLeastOneNewCompletePage(rows) || (limitReached && rowsStoredSoFar < request.limit())) {
                // make sure we will store only complete pages unless we reached the limit
                // (when the limit is reached, we obviously want to store the last incomplete page too)
                int howManyToStore = limitReached ? request.limit() : rows.size() - (rows.size() % request.pageSize());
                // The partial result is mapped with RUNNING status and no errors, so the mapper
                // marks it as INCOMPLETE.
                searchJobStateService.changeProgress(
                        searchJobId,
                        estimateProgress(request, rows.size()),
                        dataLakeQueryResultToQueryResultMapper.toResult(
                                rows.stream().limit(howManyToStore).collect(Collectors.toList()),
                                associatedSearchApiQuery,
                                associatedSearchTypeId,
                                Set.of(),
                                SearchJobStatus.RUNNING
                        ),
                        null
                );
                // Stores the count actually written, the page-aligned size or the limit, not
                // rows.size(), so the next page counts as complete only once pageSize rows beyond
                // this count have arrived.
                rowsStoredSoFar = howManyToStore;
            } else {
                // no new complete page, update progress only
                searchJobStateService.changeProgress(
                        searchJobId,
                        estimateProgress(request, rows.size())
                );
            }
        }
    }

    @Override
    public void onQueryFinished(SearchJob searchJob, DataLakeQueryResult result) {
        storeJobState(searchJob, result);
    }

    /**
     * Checks whether an additional full page/batch of rows has been loaded.
     *
     * @param rows list of values retrieved thus far
     * @return {@code true} iff the rows contain at least one full page of results that was not present before.
     */
    private boolean atLeastOneNewCompletePage(List<DataLakeRow> rows) {
        // True when at least pageSize rows exist beyond those already stored; e.g. with 50 stored
        // and pageSize 50, true from 100 rows on.
        return rows.size() >= rowsStoredSoFar + request.pageSize();
    }

    /**
     * Estimates completion percentage of the query.
     * @param request the query that is being queried for and in execution whose progress we are estimating
     * @param rowNums number of rows loaded thus far
     * @return new completion percentage capped at 99
     */
    private int estimateProgress(DataLakeQueryRequest request, int rowNums) {
        // we do not reach 100% here, that should be only reached on finished
        return Math.min(100 * rowNums / request.limit(), 99);
    }

    /**
     * Reads the existing state by searchJobId and replaces it with a final one; if no state
     * exists, a JAX-RS NotFoundException is thrown and nothing is written.
     */
    private void storeJobState(SearchJob searchJob, DataLakeQueryResult result) {
        final SearchJobState searchJobState = searchJobStateService.get(searchJobId).orElseThrow(
                () -> new NotFoundException("Could not find MongoDB document with ID : " + searchJobId + ", job state won't be saved"));
        // The branches differ in which result is attached: DONE always maps the rows with an empty
        // error set, ERROR attaches rows only when there is at least one, and any other status
        // attaches rows whenever the list is not null, even when it is empty.
        switch (result.status()) {
            case DONE:
                // createDoneJobFrom builds the finished state from the stored one; unlike the
                // other branches, no progress value is set here and errors are not copied onto the
                // search job.
                searchJobStateService.update(
                        SearchJobState.createDoneJobFrom(
                                searchJobState,
                                dataLakeQueryResultToQueryResultMapper.toResult(
                                        result.rows(),
                                        associatedSearchApiQuery,
                                        associatedSearchTypeId,
                                        Set.of(),
                                        SearchJobStatus.DONE,
                                        result.stats()
                                )
                        )
                );
                break;
            case ERROR:
                // Progress is forced to 100 because progress updates during the run are capped at
                // 99.
                SearchJobState.Builder builder = searchJobState.toBuilder()
                        .status(SearchJobStatus.ERROR)
                        .errors(result.errors())
                        .progress(100);
                if (result.rows() != null && !result.rows().isEmpty()) {
                    builder = builder.result(dataLakeQueryResultToQueryResultMapper.toResult(
                            result.rows(),
                            associatedSearchApiQuery,
                            associatedSearchTypeId,
                            result.errors(),
                            SearchJobStatus.ERROR,
                            result.stats()));
                }
                searchJobStateService.update(builder.build());
                // Errors are also copied onto the in-memory SearchJob, after the stored state has
                // been updated.
                result.errors().forEach(searchJob::addError);
                break;
            default:
                SearchJobState.Builder defaultBuilder = searchJobState.toBuilder()
                        .status(result.status())
                        .errors(result.errors())
                        .progress(100);
                if (result.rows() != null) {
                    defaultBuilder = defaultBuilder.result(
                            dataLakeQueryResultToQueryResultMapper.toResult(
                                    result.rows(),
                                    associatedSearchApiQuery,
                                    associatedSearchTypeId,
                                    result.errors(),
                                    result.status(),
                                    result.stats()));
                }
                searchJobStateService.update(defaultBuilder.build());
                result.errors().forEach(searchJob::addError);
                break;
        }
    }
}
