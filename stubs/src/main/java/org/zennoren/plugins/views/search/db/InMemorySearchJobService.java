// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.db;

import jakarta.inject.Singleton;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchJob;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Search jobs in memory, by job id; a job is found only by its owner. */
@Singleton
public class InMemorySearchJobService implements SearchJobService {
    private final Map<String, SearchJob> jobs = new ConcurrentHashMap<>();

    @Override
    public SearchJob create(Search search, String owner) {
        final SearchJob job = new SearchJob(search, owner, new ConcurrentHashMap<>());
        jobs.put(job.getId(), job);
        return job;
    }

    @Override
    public Optional<SearchJob> load(String id, String owner) {
        return Optional.ofNullable(jobs.get(id)).filter(job -> job.getOwner().equals(owner));
    }
}
