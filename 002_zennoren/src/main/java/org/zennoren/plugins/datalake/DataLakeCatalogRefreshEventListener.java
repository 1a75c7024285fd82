/*
 * Keeps the Data Lake catalog in sync by submitting a full-sync system job at startup and again on
 * every leader change. The constructor registers the instance on the Guava `EventBus` and submits
 * the first job right away, so a sync runs without waiting for an event. The singleton scope
 * limits this startup submission to one per injector.
 */
package org.zennoren.plugins.datalake;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.scheduler.system.SystemJobManager;
import org.graylog2.cluster.leader.LeaderChangedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.plugins.datalake.jobs.DataLakeCatalogFullSyncJob.createConfig;

@Singleton
public class DataLakeCatalogRefreshEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(DataLakeCatalogRefreshEventListener.class);
    private final SystemJobManager systemJobManager;

    @Inject
    public DataLakeCatalogRefreshEventListener(SystemJobManager systemJobManager,
                                               EventBus eventBus) {
        this.systemJobManager = systemJobManager;
        // Registering here is what routes each `LeaderChangedEvent` to `handleLeaderChangedEvent`.
        eventBus.register(this);
        this.systemJobManager.submit(createConfig());
    }

    @Subscribe
    public void handleLeaderChangedEvent(final LeaderChangedEvent leaderChangedEvent) {
        LOG.debug("Leader changed, submitting full sync job.");
        this.systemJobManager.submit(createConfig());
    }

}
