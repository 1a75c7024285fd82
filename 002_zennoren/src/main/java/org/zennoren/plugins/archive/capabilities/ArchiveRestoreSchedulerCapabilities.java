/*
 * Decides whether this scheduler node may run archive restore jobs, by publishing a restore
 * capability together with the constraints that restore jobs require. The node advertises the
 * capability unless it is running a restore itself. When restores are not tied to the leader, it
 * also withholds the capability once the count of locked restore triggers reaches the configured
 * parallel limit. The archive config and the running-job count are cached in atomics and refreshed
 * lazily: config change events replace the cached config, and each RestoreJobStateChangeEvent
 * clears the count so the next check queries the trigger store again.
 */
package org.zennoren.plugins.archive.capabilities;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.conversions.Bson;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigChangedEvent;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.capabilities.SchedulerCapabilities;
import org.graylog2.events.ClusterEventBus;

@Singleton
public class ArchiveRestoreSchedulerCapabilities implements SchedulerCapabilities {
    private static final String RESTORE_CAPABILITY = "org.zennoren.archiving.restore";
    private static final Set<String> CAPABILITIES = Set.of(RESTORE_CAPABILITY);
    private static final Set<String> NO_CAPABILITIES = Set.of();
    /**
     * Matches triggers whose data marks an archive restore and that currently carry a lock owner,
     * that is, restore triggers being executed.
     */
    private static final Bson RUNNING_RESTORE_JOBS_FILTER = Filters.and(
            Filters.eq("data.archive_action", "archive_restore"),
            Filters.ne("lock.owner", null)
    );

    private final AtomicBoolean restoreJobRunning = new AtomicBoolean(false);
    private final AtomicReference<ArchiveConfig> archiveConfigCache = new AtomicReference<>();
    /**
     * Null means the count is stale, and runningJobs() refills it from the database on demand.
     */
    private final AtomicReference<Long> runningJobs = new AtomicReference<>();

    private final ArchiveConfigProvider archiveConfigProvider;
    private final Provider<DBJobTriggerService> dbJobTriggerServiceProvider;
    private final ClusterEventBus clusterEventBus;

    @Inject
    public ArchiveRestoreSchedulerCapabilities(ArchiveConfigProvider archiveConfigProvider,
                                               Provider<DBJobTriggerService> dbJobTriggerServiceProvider,
                                               EventBus eventBus,
                                               ClusterEventBus clusterEventBus) {
        this.archiveConfigProvider = archiveConfigProvider;
        this.dbJobTriggerServiceProvider = dbJobTriggerServiceProvider;
        this.clusterEventBus = clusterEventBus;
        // Registration lets the @Subscribe methods below receive config changes and job state
        // events posted to this event bus.
        eventBus.register(this);
    }

    @Override
    public Set<String> getJobConstraints() {
        // With restrictToLeader off, restore jobs need only the restore capability. When it is on,
        // or when no config can be loaded, they also require the leader capability.
        return getArchiveConfig()
                .filter(config -> !config.restrictToLeader())
                .<Set<String>>map(config -> ImmutableSet.of(RESTORE_CAPABILITY))
                .orElseGet(() -> Set.of("org.zennoren.cluster.is-leader", RESTORE_CAPABILITY));
    }

    @Override
    public Set<String> getNodeCapabilities() {
        // While this node runs a restore, it advertises no restore capability at all.
        if (restoreJobRunning.get()) {
            return NO_CAPABILITIES;
        }
        final ArchiveConfig config = archiveConfigProvider.get();
        // The parallel limit applies only when restores are not leader-restricted. With
        // parallelRestoreJobs 2 and two locked restore triggers, 2 >= 2 withholds the capability,
        // while a single running trigger leaves it in place.
        if (config != null && !config.restrictToLeader() && restoreJobsLimitReached(config)) {
            return NO_CAPABILITIES;
        }
        return CAPABILITIES;
    }

    private boolean restoreJobsLimitReached(final ArchiveConfig config) {
        return runningJobs() >= config.parallelRestoreJobs();
    }

    public boolean trySetRestoreRunning() {
        // compareAndSet lets only one caller flip the flag from false to true; a concurrent second
        // call gets false and posts no event.
        final boolean successful = restoreJobRunning.compareAndSet(false, true);
        if (successful) {
            clusterEventBus.post(new RestoreJobStateChangeEvent());
        }
        return successful;
    }

    public void setRestoreNotRunning() {
        // Clears the cached count, since the finished job's lock changes the total, then frees
        // this node and announces the state change.
        runningJobs.set(null);
        restoreJobRunning.set(false);
        clusterEventBus.post(new RestoreJobStateChangeEvent());
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onArchiveConfigChanged(final ArchiveConfigChangedEvent event) {
        archiveConfigCache.set(event.newConfig());
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onJobStateChanged(final RestoreJobStateChangeEvent event) {
        runningJobs.set(null);
    }

    private Optional<ArchiveConfig> getArchiveConfig() {
        // If the provider has no config, the cache stays null and the lookup is retried on the
        // next call.
        return Optional.ofNullable(archiveConfigCache.updateAndGet(c -> c == null
                ? archiveConfigProvider.getArchiveConfig().orElse(null)
                : c));
    }

    private long runningJobs() {
        // Returns the cached count when present; otherwise it queries the database and keeps the
        // result until the next reset.
        return runningJobs.updateAndGet(v -> v == null
                ? countRestoreJobsRunning()
                : v);
    }

    private long countRestoreJobsRunning() {
        return dbJobTriggerServiceProvider.get().countByQuery(RUNNING_RESTORE_JOBS_FILTER);
    }

    /**
     * Carries no data, because its arrival only signals that the cached running-job count is
     * stale.
     */
    public record RestoreJobStateChangeEvent() {}
}
