/*
 * Returns a table ready for writing, creating the namespace and table when missing and bringing
 * the table's schema up to the latest version in the schema registry. New tables are created with
 * the registry's initial schema, partition spec and sort order and then migrated. Existing tables
 * get their properties ensured and are migrated only when their schema ID is behind. Migration
 * runs under a cluster lock named after the table and is retried with waits while the lock is
 * taken. Each pending schema version is applied as its own commit after the table metadata has
 * been refreshed.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.Table;
import org.apache.iceberg.UpdateSchema;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.CommitFailedException;
import org.graylog2.cluster.lock.AlreadyLockedException;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class IcebergTableProvider {
    private static final Logger LOG = LoggerFactory.getLogger(IcebergTableProvider.class);

    private final RefreshingLockService.Factory lockServiceFactory;
    /**
     * Bounds the lock retries: attempts stop after the TTL plus 15 seconds, so a 60-second TTL
     * gives up after 75 seconds.
     */
    private final Duration lockTTL;

    @Inject
    public IcebergTableProvider(RefreshingLockService.Factory lockServiceFactory,
                                @Named("lock_service_lock_ttl") Duration lockTTL) {
        this.lockServiceFactory = lockServiceFactory;
        this.lockTTL = lockTTL;
    }

    public Table get(IcebergCatalog catalog, TableIdentifier tableId, NamespaceMetadata namespaceMetadata) {
        // The namespace is created with the given metadata only when it is missing; an existing
        // namespace's metadata is not touched here.
        if (!catalog.namespaceExists(tableId.namespace())) {
            catalog.createNamespace(tableId.namespace(), namespaceMetadata);
        }

        if (catalog.tableExists(tableId)) {
            LOG.info("Loading existing table <{}>", tableId);
            return loadExistingTable(catalog, tableId);
        } else {
            LOG.info("Create new table <{}>", tableId);
            return createNewTable(catalog, tableId);
        }
    }

    private Table loadExistingTable(IcebergCatalog catalog, TableIdentifier tableId) {
        Table table = catalog.loadTable(tableId);

        catalog.ensureTableProperties(table);

        Schema latestSchema = IcebergSchemaRegistry.getLatestSchema();
        int schemaId = table.schema().schemaId();
        // Only a lower schema ID triggers migration; a table at 2 with a latest ID of 4 is
        // migrated, a table at 4 or above is returned as is.
        if (schemaId < latestSchema.schemaId()) {
            applySchemaUpdates(table);
        }

        return table;
    }

    private Table createNewTable(IcebergCatalog catalog, TableIdentifier tableId) {
        Schema schema = IcebergSchemaRegistry.getInitialSchema();
        PartitionSpec partitionSpec = IcebergSchemaRegistry.getPartitionSpec(schema);
        SortOrder sortOrder = IcebergSchemaRegistry.getSortOrder(schema);

        Table table = catalog.createTable(tableId, schema, partitionSpec, sortOrder);

        // A table that does not start at schema ID 0 fails here with an IllegalArgumentException,
        // before any migration runs.
        Preconditions.checkArgument(table.schema().schemaId() == 0, "a new table must have schema ID 0");

        applySchemaUpdates(table);

        return table;
    }

    private void applySchemaUpdates(Table table) {
        // The default wait between lock attempts grows exponentially and is capped at 5 seconds.
        applySchemaUpdates(table, WaitStrategies.exponentialWait(5, TimeUnit.SECONDS));
    }

    @VisibleForTesting
    void applySchemaUpdates(Table table, WaitStrategy retryWaitStrategy) {
        // This early exit uses the table's in-memory schema ID; the list of pending versions is
        // computed again after the lock is held and the metadata refreshed.
        if (IcebergSchemaRegistry.getSchemaVersionsSince(table.schema().schemaId()).isEmpty()) {
            LOG.info("No schema updates to apply, table is already at schema ID {}", table.schema().schemaId());
            return;
        }

        // Only an AlreadyLockedException leads to another attempt; any other exception ends the
        // retryer after that attempt.
        Retryer<Object> retryer = RetryerBuilder.newBuilder()
                .retryIfExceptionOfType(AlreadyLockedException.class)
                .withWaitStrategy(retryWaitStrategy)
                .withStopStrategy(StopStrategies.stopAfterDelay(lockTTL.plusSeconds(15).toMillis(), TimeUnit.MILLISECONDS)) // Add a buffer on top of the lock TTL
                .withRetryListener(new RetryListener() {
                    @Override
                    public <V> void onRetry(Attempt<V> attempt) {
                        if (attempt.hasException()) {
                            LOG.warn("Couldn't lock table <{}> for schema update - retry: {} (retrying for {} ms)",
                                    table.name(), attempt.getAttemptNumber(), attempt.getDelaySinceFirstAttempt());
                        }
                    }
                })
                .build();

        try {
            // One lock service serves every attempt and is closed once the retryer returns or
            // fails.
            try (RefreshingLockService lock = lockServiceFactory.create()) {
                retryer.call(() -> {
                    // The lock is keyed by the table name; contention surfaces as an
                    // AlreadyLockedException, the one exception the retryer retries.
                    lock.acquireAndKeepLock(table.name(), UUID.randomUUID().toString());

                    // Refresh table metadata after acquiring the lock
                    table.refresh();

                    // Apply schema updates
                    for (IcebergSchemaRegistry.SchemaVersion schemaVersion : IcebergSchemaRegistry.getSchemaVersionsSince(table.schema().schemaId())) {
                        // The pending versions come from the refreshed schema ID, so they reflect
                        // commits other nodes made before this lock was obtained.
                        int oldSchemaId = table.schema().schemaId();

                        LOG.info("Attempting to update table <{}> from schema ID {} to {}", table.name(), oldSchemaId, schemaVersion.schemaId());

                        // Apply the whole schema version with all its updates in one commit
                        UpdateSchema updateSchema = table.updateSchema();
                        schemaVersion.updates().forEach(update -> update.applyUpdate(updateSchema, schemaVersion));
                        // Each version is its own commit; if a later one fails, the earlier ones
                        // stay committed, and the next load resumes from the table's new schema
                        // ID.
                        updateSchema.commit();

                        LOG.info("Successfully updated table <{}> from schema ID {} to {}", table.name(), oldSchemaId, schemaVersion.schemaId());
                    }
                    // The retryer requires a return value, but it is never used.
                    return null;
                });
            }
        } catch (ExecutionException | RetryException e) {
            // Commit conflicts and argument errors are rethrown as their own types; every other
            // cause, including running out of lock attempts, is wrapped in a RuntimeException.
            Throwable rootCause = Throwables.getRootCause(e);

            if (rootCause instanceof CommitFailedException cfe) {
                throw cfe;
            } else if (rootCause instanceof IllegalArgumentException iae) {
                throw iae;
            } else {
                throw new RuntimeException(rootCause);
            }
        }
    }
}
