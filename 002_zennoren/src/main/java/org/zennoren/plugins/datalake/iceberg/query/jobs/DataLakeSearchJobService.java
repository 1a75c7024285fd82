package org.zennoren.plugins.datalake.iceberg.query.jobs;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.db.SearchJobService;
import org.zennoren.plugins.views.search.jobs.SearchJobState;
import org.zennoren.plugins.views.search.jobs.SearchJobStateService;

/**
 * Search jobs whose Data Lake queries may still run: loading a job adds what its stored job state
 * holds so far (the partial or final result of its Data Lake query) to the job's results, and the
 * state's errors to the job.
 */
@Singleton
public class DataLakeSearchJobService implements SearchJobService {
    private final SearchJobStateService searchJobStateService;
    private final Map<String, SearchJob> jobs = new ConcurrentHashMap<>();

    @Inject
    public DataLakeSearchJobService(SearchJobStateService searchJobStateService) {
        this.searchJobStateService = searchJobStateService;
    }

    @Override
    public SearchJob create(Search search, String owner) {
        final SearchJob job = new SearchJob(search, owner, new ConcurrentHashMap<>());
        jobs.put(job.getId(), job);
        return job;
    }

    @Override
    public Optional<SearchJob> load(String id, String owner) {
        return Optional.ofNullable(jobs.get(id))
                .filter(job -> job.getOwner() != null && job.getOwner().equals(owner))
                .map(job -> {
                    searchJobStateService.get(id).ifPresent(state -> addState(job, state));
                    return job;
                });
    }

    private void addState(SearchJob job, SearchJobState state) {
        final Query query = state.query();
        if (query != null && state.result() != null) {
            job.results().put(query.id(), state.result());
        }
        state.errors().forEach(job::addError);
    }
}
