/*
 * Once a day, starting five minutes after startup and only on the master node, deletes every
 * document in the Azure checkpoint collection whose updated_at is older than thirty days.
 * Ownership and checkpoint records are treated alike, so a record stays as long as some processor
 * keeps claiming or checkpointing it.
 */
package org.zennoren.enterprise.integrations.azure.external;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.periodical.Periodical;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the Event Hubs ownership and checkpoint records that no processor has written for
 * STALE_AFTER_DAYS, left behind by Azure inputs that were deleted or stopped for good.
 */
public class AzureCheckpointStoreCleanupService extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(AzureCheckpointStoreCleanupService.class);
    static final long STALE_AFTER_DAYS = 30;

    private final MongoConnection mongoConnection;

    @Inject
    public AzureCheckpointStoreCleanupService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    @Override
    public void doRun() {
        // With STALE_AFTER_DAYS at 30, the cutoff is now minus 2,592,000,000 ms, so a record
        // stamped 31 days ago is removed and one from 29 days ago stays.
        final long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(STALE_AFTER_DAYS);
        final long removed = mongoConnection.getMongoDatabase().getCollection(AzureCheckpointStore.COLLECTION)
                .deleteMany(Filters.lt(AzureCheckpointStore.FIELD_UPDATED_AT, cutoff)).getDeletedCount();
        if (removed > 0) {
            LOG.info("Removed {} stale Azure Event Hubs checkpoint records.", removed);
        }
    }

    @Override
    public boolean runsForever() {
        // Returning false, together with the one-day period, has the scheduler call doRun
        // repeatedly rather than once on a dedicated thread.
        return false;
    }

    @Override
    public boolean stopOnGracefulShutdown() {
        return true;
    }

    @Override
    public boolean masterOnly() {
        return true;
    }

    @Override
    public boolean startOnThisNode() {
        return true;
    }

    @Override
    public boolean isDaemon() {
        return true;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 300;
    }

    @Override
    public int getPeriodSeconds() {
        return (int) TimeUnit.DAYS.toSeconds(1);
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
