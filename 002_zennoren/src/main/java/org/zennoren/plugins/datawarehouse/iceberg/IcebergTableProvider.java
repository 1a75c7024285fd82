/*
 * Returns an Iceberg table ready for use, creating its namespace and the table when missing and
 * migrating the schema to the registry's latest version. A new table is created at version 0 and
 * then takes the same stepwise migration as an existing older table. Migration runs under a
 * cluster lock named after the table and is retried while another holder has it. After locking,
 * the table is refreshed so versions already applied elsewhere are skipped. Failures surface as
 * CommitFailedException, IllegalArgumentException, or a RuntimeException around the root cause.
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
import java.util.List;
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
     * Lock lifetime. It also bounds how long schema migration keeps retrying for the lock: the TTL
     * plus 15 seconds.
     */
    private final Duration lockTTL;

    @Inject
    public IcebergTableProvider(RefreshingLockService.Factory lockServiceFactory,
                                @Named("lock_service_lock_ttl") Duration lockTTL) {
        this.lockServiceFactory = lockServiceFactory;
        this.lockTTL = lockTTL;
    }

    public Table get(IcebergCatalog catalog, TableIdentifier tableIdentifier, NamespaceMetadata namespaceMetadata) {
        final boolean namespaceExists = catalog.namespaceExists(tableIdentifier.namespace());

        if (!namespaceExists) {
            catalog.createNamespace(tableIdentifier.namespace(), namespaceMetadata);
        }

        if (catalog.tableExists(tableIdentifier)) {
            LOG.debug("Loading existing table <{}>", tableIdentifier);
            return loadExistingTable(catalog, tableIdentifier);
        }

        LOG.debug("Create new table <{}>", tableIdentifier);
        return createNewTable(catalog, tableIdentifier);
    }

    private Table loadExistingTable(IcebergCatalog catalog, TableIdentifier tableIdentifier) {
        final var table = catalog.loadTable(tableIdentifier);

        // Runs on every load of an existing table, before any schema migration.
        catalog.ensureTableProperties(table);

        final Schema latestSchema = IcebergSchemaRegistry.getLatestSchema();

        int schemaId = table.schema().schemaId();
        // Migration runs only when the table is behind. A table at or past the latest ID is
        // returned unchanged.
        if (schemaId < latestSchema.schemaId()) {
            applySchemaUpdates(table);
        }

        return table;
    }

    private Table createNewTable(IcebergCatalog catalog, TableIdentifier tableIdentifier) {
        final Schema schema = IcebergSchemaRegistry.getInitialSchema();
        final PartitionSpec partitionSpec = IcebergSchemaRegistry.getPartitionSpec(schema);
        final SortOrder sortOrder = IcebergSchemaRegistry.getSortOrder(schema);

        final Table table = catalog.createTable(tableIdentifier, schema, partitionSpec, sortOrder);
        // The check stops if the catalog did not start the table at schema ID 0.
        // getSchemaVersionsSince keys off the table's schema ID, so the registry's update steps
        // would otherwise not line up.
        Preconditions.checkArgument(table.schema().schemaId() == 0, "a new table must have schema ID 0");

        applySchemaUpdates(table);

        return table;
    }

    private void applySchemaUpdates(Table table) {
        // Waits between lock attempts grow exponentially, with no single wait longer than 5
        // seconds.
        applySchemaUpdates(table, WaitStrategies.exponentialWait(5, TimeUnit.SECONDS));
    }

    @VisibleForTesting
    void applySchemaUpdates(Table table, WaitStrategy retryWaitStrategy) {
        // This check uses the cached schema before locking, so an up-to-date table never takes the
        // lock.
        final List<IcebergSchemaRegistry.SchemaVersion> updates = IcebergSchemaRegistry.getSchemaVersionsSince(table.schema().schemaId());

        if (updates.isEmpty()) {
            LOG.info("No schema updates to apply, table is already at schema ID {}", table.schema().schemaId());
            return;
        }

        // Only AlreadyLockedException triggers another attempt; any other exception ends the call
        // at once. Attempts stop once the elapsed time passes the TTL plus 15 seconds, for example
        // 75 seconds with a 60 second TTL.
        Retryer<Object> retryer = RetryerBuilder.newBuilder()
                .retryIfExceptionOfType(AlreadyLockedException.class)
                .withWaitStrategy(retryWaitStrategy)
                // lock TTL + 15 second buffer
                .withStopStrategy(StopStrategies.stopAfterDelay(lockTTL.plusSeconds(15).toMillis(), TimeUnit.MILLISECONDS))
                .withRetryListener(new RetryListener() {
                    @Override
                    public <V> void onRetry(Attempt<V> attempt) {
                        // The listener is called after every attempt, including a successful one,
                        // so it logs only the failed ones.
                        if (attempt.hasException()) {
                            LOG.warn("Couldn't lock table <{}> for schema update - retry: {} (retrying for {} ms)", table.name(), attempt.getAttemptNumber(), attempt.getDelaySinceFirstAttempt());
                        }
                    }
                })
                .build();

        // One lock service per migration, closed when the retry loop ends, whether it succeeded or
        // failed.
        try (final var lockService = lockServiceFactory.create()) {
            retryer.call(() -> {
                // The lock is keyed by table name, so callers migrating the same table exclude
                // each other.
                lockService.acquireAndKeepLock(table.name(), UUID.randomUUID().toString());

                // Refreshing after taking the lock makes the version list below reflect migrations
                // others committed while this call waited. The list may then be empty.
                table.refresh();

                // Versions are re-read from the refreshed schema ID, and each one is committed on
                // its own. A failure partway leaves the table at the last committed version, and a
                // later call resumes from there.
                for (IcebergSchemaRegistry.SchemaVersion schemaVersion : IcebergSchemaRegistry.getSchemaVersionsSince(table.schema().schemaId())) {
                    final int oldSchemaId = table.schema().schemaId();
                    LOG.info("Attempting to update table <{}> from schema ID {} to {}", table.name(), oldSchemaId, schemaVersion.schemaId());
                    final UpdateSchema updateSchema = table.updateSchema();

                    // All updates of one version go into a single UpdateSchema and become one
                    // commit.
                    schemaVersion.updates().forEach(u -> u.applyUpdate(updateSchema, schemaVersion));

                    updateSchema.commit();

                    LOG.info("Successfully updated table <{}> from schema ID {} to {}", table.name(), oldSchemaId, schemaVersion.schemaId());
                }

                return null;
            });
        } catch (ExecutionException | RetryException e) {
            // The retryer wraps failures: ExecutionException for a non-retried exception, and
            // RetryException when the stop strategy gives up, with the last attempt's exception as
            // its cause. The root cause is unwrapped from either.
            final Throwable rootCause = Throwables.getRootCause(e);
            if (rootCause instanceof CommitFailedException cfe) {
                throw cfe;
            }
            if (rootCause instanceof IllegalArgumentException iae) {
                // one update is not compatible with the current schema
                throw iae;
            }
            // Any other root cause, including AlreadyLockedException after the lock wait runs out,
            // is rethrown wrapped in an unchecked exception.
            throw new RuntimeException(rootCause);
        }
    }
}
