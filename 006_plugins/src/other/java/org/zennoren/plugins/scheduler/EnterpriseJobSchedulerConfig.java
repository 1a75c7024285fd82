/*
 * Decides whether this node may run scheduled jobs, and reports the worker thread count fixed at
 * injection. canExecute reads two boolean flags, license validity and leadership, from a Guava
 * loading cache whose loader asks the injected license check or leader election service. An entry
 * becomes due for reload 30 seconds after it was written, so a change in license or leader status
 * shows up only on a later lookup after that interval.
 */
package org.zennoren.plugins.scheduler;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.scheduler.JobSchedulerConfig;
import org.graylog2.cluster.leader.LeaderElectionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterpriseJobSchedulerConfig implements JobSchedulerConfig {
    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseJobSchedulerConfig.class);

    private static final String VALID_LICENSE_KEY = "valid-license";
    private static final String IS_MASTER_KEY = "is-master";

    private final int numberOfWorkerThreads;
    private final LoadingCache<String, Boolean> statusCache;

    @Inject
    public EnterpriseJobSchedulerConfig(@Named("job_scheduler_default_worker_threads") int numberOfWorkerThreads,
                                        JobSchedulerLicenseCheck licenseCheck, LeaderElectionService leaderElectionService) {
        this.numberOfWorkerThreads = numberOfWorkerThreads;

        // With refreshAfterWrite, a get past the 30-second mark triggers a reload for that key. If
        // the reload fails, Guava keeps serving the old value.
        this.statusCache = CacheBuilder.newBuilder()
                .refreshAfterWrite(30, TimeUnit.SECONDS)
                .build(new CacheLoader<>() {
                    @Override
                    public Boolean load(String key) {
                        // Only the two key constants can be loaded.
                        if (VALID_LICENSE_KEY.equals(key)) {
                            return licenseCheck.isValid();
                        } else if (IS_MASTER_KEY.equals(key)) {
                            return leaderElectionService.isLeader();
                        } else {
                            throw new IllegalArgumentException("Unknown cache key: " + key);
                        }
                    }
                });
    }

    @Override
    public boolean canExecute() {
        try {
            // Leadership is looked up only when the license flag is false, so a licensed node
            // never loads the master key.
            final boolean validLicense = statusCache.get(VALID_LICENSE_KEY);
            if (validLicense) {
                // If we have a valid license, we can always execute
                return true;
            } else {
                // Otherwise, only the master node can execute
                return statusCache.get(IS_MASTER_KEY);
            }
        } catch (ExecutionException e) {
            LOG.error("Couldn't get data from status cache", e);

            // If something is wrong, we'll allow the job execution
            return true;
        }
    }

    /**
     * Returns the value of the named job_scheduler_default_worker_threads setting exactly as
     * injected.
     */
    @Override
    public int numberOfWorkerThreads() {
        return numberOfWorkerThreads;
    }
}
