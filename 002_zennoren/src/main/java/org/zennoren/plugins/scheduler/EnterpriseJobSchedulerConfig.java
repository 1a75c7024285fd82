/*
 * Decides whether this node may run scheduled jobs, and reports the injected worker thread count.
 * Both checks go through one Guava loading cache keyed by two fixed strings, so the license and
 * leader services are asked only on a first load or a refresh, not on every canExecute call.
 */
package org.zennoren.plugins.scheduler;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.zennoren.scheduler.JobSchedulerConfig;
import org.graylog2.cluster.leader.LeaderElectionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterpriseJobSchedulerConfig implements JobSchedulerConfig {
    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseJobSchedulerConfig.class);

    /**
     * Cache keys; the loader below accepts only these two.
     */
    private static final String VALID_LICENSE_KEY = "valid-license";
    private static final String IS_MASTER_KEY = "is-master";

    private final int numberOfWorkerThreads;

    private final LoadingCache<String, Boolean> statusCache;

    @Inject
    public EnterpriseJobSchedulerConfig(@Named("job_scheduler_default_worker_threads") int numberOfWorkerThreads,
                                        JobSchedulerLicenseCheck licenseCheck,
                                        LeaderElectionService leaderElectionService) {
        this.numberOfWorkerThreads = numberOfWorkerThreads;

        // refreshAfterWrite reloads an entry on the first read more than 30 seconds after it was
        // written, so a changed license or leadership state shows up only after such a read.
        statusCache = CacheBuilder.newBuilder()
                .refreshAfterWrite(30, TimeUnit.SECONDS)
                .build(new CacheLoader<String, Boolean>() {
                    @Override
                    public Boolean load(String key) {
                        if (VALID_LICENSE_KEY.equals(key)) {
                            return licenseCheck.isValid();
                        } else if (IS_MASTER_KEY.equals(key)) {
                            return leaderElectionService.isLeader();
                        } else {
                            // Guava wraps this unchecked exception in UncheckedExecutionException,
                            // which the catch in canExecute does not handle.
                            throw new IllegalArgumentException("Unknown cache key: " + key);
                        }
                    }
                });
    }

    /**
     * A valid license returns true at once. Otherwise the result is the leader flag, so an
     * unlicensed leader still runs jobs and an unlicensed follower does not.
     */
    public boolean canExecute() {
        try {
            final boolean validLicense = statusCache.get(VALID_LICENSE_KEY);
            if (validLicense) {
                return true;
            } else {
                return statusCache.get(IS_MASTER_KEY);
            }
        } catch (ExecutionException e) {
            LOG.error("Couldn't get data from status cache", e);
            return true;
        }
    }

    /**
     * Returned as injected; no range check is done here.
     */
    public int numberOfWorkerThreads() {
        return numberOfWorkerThreads;
    }
}
