/*
 * Returns an Iceberg table ready for writing. It creates the namespace if missing, then either
 * loads the existing table or creates one from the registry's initial schema, partition spec and
 * sort order. In both cases it brings the table's schema up to the latest registered version.
 * Schema updates run under a lock keyed by the table name and are retried while the lock is held
 * elsewhere. After taking the lock the table is refreshed and the pending versions are recomputed,
 * so versions another holder already committed are skipped.
 */
package org.zennoren.plugins.datalake.iceberg;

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
     * Also sets the retry budget for taking the table lock: the TTL plus 15 seconds.
     */
    private final Duration lockTTL;

    @Inject
    public IcebergTableProvider(
            RefreshingLockService.Factory lockServiceFactory,
            @Named("lock_service_lock_ttl") Duration lockTTL) {
        this.lockServiceFactory = lockServiceFactory;
        this.lockTTL = lockTTL;
    }

    public Table get(IcebergCatalog catalog, TableIdentifier tableId, NamespaceMetadata namespaceMetadata) {
        if (!catalog.namespaceExists(tableId.namespace())) {
            catalog.createNamespace(tableId.namespace(), namespaceMetadata);
        }
        if (catalog.tableExists(tableId)) {
            LOG.debug("Loading existing table <{}>", tableId);
            return loadExistingTable(catalog, tableId);
        } else {
            LOG.debug("Create new table <{}>", tableId);
            return createNewTable(catalog, tableId);
        }
    }

    /**
     * Load an existing table from the catalog.
     * <p>
     * Ensures that the table properties are set correctly.
     * <p>
     * Pending schema updates are applied if the table's schema is older than the latest schema.
     */
    private Table loadExistingTable(IcebergCatalog catalog, TableIdentifier tableId) {
        final Table table = catalog.loadTable(tableId);
        catalog.ensureTableProperties(table);
        final Schema latestSchema = IcebergSchemaRegistry.getLatestSchema();
        final var schemaId = table.schema().schemaId();
        // Schema IDs are compared as numbers; a table already at or past the latest ID is returned
        // without any lock or update.
        if (schemaId < latestSchema.schemaId()) {
            applySchemaUpdates(table);
        }
        return table;
    }

    private Table createNewTable(IcebergCatalog catalog, TableIdentifier tableId) {
        final Schema schema = IcebergSchemaRegistry.getInitialSchema();
        final PartitionSpec partitionSpec = IcebergSchemaRegistry.getPartitionSpec(schema);
        final SortOrder sortOrder = IcebergSchemaRegistry.getSortOrder(schema);
        final Table table = catalog.createTable(tableId, schema, partitionSpec, sortOrder);
        // A freshly created table must start at schema 0, because every registered version after 0
        // is applied next.
        Preconditions.checkArgument(table.schema().schemaId() == 0, "a new table must have schema ID 0");
        applySchemaUpdates(table);
        return table;
    }

    private void applySchemaUpdates(Table table) {
        // The wait between lock attempts grows exponentially, capped at five seconds.
        applySchemaUpdates(table, WaitStrategies.exponentialWait(5, TimeUnit.SECONDS));
    }

    @VisibleForTesting
    void applySchemaUpdates(Table table, WaitStrategy retryWaitStrategy) {
        // This first check runs without the lock, so a table that is already current never takes
        // it; the list is computed again inside the lock.
        final var schemaVersions = IcebergSchemaRegistry.getSchemaVersionsSince(table.schema().schemaId());
        if (schemaVersions.isEmpty()) {
            LOG.info("No schema updates to apply, table is already at schema ID {}", table.schema().schemaId());
            return;
        }
        // Only AlreadyLockedException triggers another attempt; any other exception ends the call
        // at once. With a 60 s TTL the retryer gives up 75 s after the first attempt.
        final Retryer<Object> retryer = RetryerBuilder.newBuilder()
                .retryIfExceptionOfType(AlreadyLockedException.class)
                .withWaitStrategy(retryWaitStrategy)
                .withStopStrategy(StopStrategies.stopAfterDelay(lockTTL.plusSeconds(15L).toMillis(), TimeUnit.MILLISECONDS))
                .withRetryListener(new RetryListener() {
                    @Override
                    public <V> void onRetry(Attempt<V> attempt) {
                        if (attempt.hasException()) {
                            LOG.warn(
                                    "Couldn't lock table <{}> for schema update - retry: {} (retrying for {} ms)",
                                    table.name(),
                                    attempt.getAttemptNumber(),
                                    attempt.getDelaySinceFirstAttempt());
                        }
                    }
                })
                .build();

        try (final RefreshingLockService lock = lockServiceFactory.create()) {
            retryer.call(() -> {
                // A fresh random UUID is used as the lock context on every attempt, while the
                // table name is the locked resource.
                lock.acquireAndKeepLock(table.name(), UUID.randomUUID().toString());
                // Refreshing after taking the lock picks up schema commits made by whoever held
                // the lock before, so the loop starts from the table's real current ID.
                table.refresh();
                for (var schemaVersion : IcebergSchemaRegistry.getSchemaVersionsSince(table.schema().schemaId())) {
                    int oldSchemaId = table.schema().schemaId();
                    LOG.info("Attempting to update table <{}> from schema ID {} to {}",
                            table.name(), oldSchemaId, schemaVersion.schemaId());
                    // Each version gets its own UpdateSchema and commit. If one fails, earlier
                    // versions stay committed, and a later call resumes from the refreshed ID.
                    final UpdateSchema updateSchema = table.updateSchema();
                    schemaVersion.updates().forEach(update -> update.applyUpdate(updateSchema, schemaVersion));
                    updateSchema.commit();
                    LOG.info("Successfully updated table <{}> from schema ID {} to {}",
                            table.name(), oldSchemaId, schemaVersion.schemaId());
                }
                return null;
            });
        } catch (ExecutionException | RetryException e) {
            // ExecutionException wraps an exception from the callable that was not retried.
            // RetryException means the stop strategy gave up. CommitFailedException and
            // IllegalArgumentException are rethrown unchanged; any other root cause, such as a
            // lock still held at the deadline, is wrapped in RuntimeException.
            var rootCause = Throwables.getRootCause(e);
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
