// Stand-in for the host server's system jobs: the server that loads the plug-ins is not part of this project.
package org.graylog2.system.jobs;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs system jobs in the background, no more of one class at a time than the job allows. */
@Singleton
public class LegacySystemJobManager {
    private static final Logger LOG = LoggerFactory.getLogger(LegacySystemJobManager.class);

    private final Map<String, LegacySystemJob> runningJobs = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        final Thread thread = new Thread(r, "system-job");
        thread.setDaemon(true);
        return thread;
    });

    public synchronized String submit(LegacySystemJob job) throws SystemJobConcurrencyException {
        final long running = runningJobs.values().stream()
                .filter(j -> j.getClassName().equals(job.getClassName()))
                .count();
        if (running >= job.maxConcurrency()) {
            throw new SystemJobConcurrencyException("Maximum concurrency of " + job.maxConcurrency()
                    + " reached for system job " + job.getClassName());
        }
        job.markStarted();
        runningJobs.put(job.getId(), job);
        executor.submit(() -> {
            try {
                job.execute();
            } catch (Exception e) {
                LOG.error("System job <{}> failed", job.getClassName(), e);
            } finally {
                runningJobs.remove(job.getId());
            }
        });
        return job.getId();
    }

    public Map<String, LegacySystemJob> getRunningJobs() {
        return Map.copyOf(runningJobs);
    }
}
