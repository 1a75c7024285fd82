/*
 * Updates the Data Lake catalog for one Iceberg table, either writing its table info or clearing
 * its identifier and, when nothing else backs the entry, deleting that entry. The config holds the
 * action plus the table as namespace text and name. execute rebuilds the TableIdentifier from them
 * and locks on a name built from the same text, so runs for the same table contend for one lock
 * while different tables use different locks. POPULATE reuses the full sync job's getTableInfos,
 * and createConfig produces the text that execute parses.
 */
package org.zennoren.plugins.datalake.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.AssistedInject;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.CatalogEntry;
import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.zennoren.plugins.datalake.DataLakeRuntimeService;
import org.zennoren.plugins.datalake.archive.DataLakeReader;
import org.zennoren.plugins.datalake.rest.DataLakeConfigurationService;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.system.SystemJob;
import org.zennoren.scheduler.system.SystemJobConfig;
import org.zennoren.scheduler.system.SystemJobContext;
import org.zennoren.scheduler.system.SystemJobInfo;
import org.zennoren.scheduler.system.SystemJobResult;
import org.graylog2.cluster.lock.AlreadyLockedException;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLakeCatalogTableRefreshJob implements SystemJob<DataLakeCatalogTableRefreshJob.Config> {

    public static final String TYPE_NAME = "datalake-catalog-table-refresh";

    /**
     * This prefix differs from the full sync job's lock name, so a table refresh and a full sync
     * do not contend for the same lock.
     */
    private static final String LOCK_RESOURCE_PREFIX = "cluster-lock:" + TYPE_NAME + ":";

    private static final Logger LOG = LoggerFactory.getLogger(DataLakeCatalogTableRefreshJob.class);

    public enum Action {
        POPULATE,
        DELETE
    }

    private final DataLakeRuntimeService dataLakeRuntimeService;
    private final DataLakeReader.Factory dataLakeReaderFactory;
    private final DataLakeCatalogService catalogService;
    private final DataLakeConfigurationService dataLakeConfigurationService;
    private final RefreshingLockService.Factory lockServiceFactory;

    public interface Factory extends SystemJob.Factory<DataLakeCatalogTableRefreshJob> {
        @Override
        DataLakeCatalogTableRefreshJob create();
    }

    @AssistedInject
    public DataLakeCatalogTableRefreshJob(final DataLakeRuntimeService dataLakeRuntimeService,
                                          final DataLakeReader.Factory dataLakeReaderFactory,
                                          final DataLakeCatalogService catalogService,
                                          final DataLakeConfigurationService dataLakeConfigurationService,
                                          final RefreshingLockService.Factory lockServiceFactory) {
        this.dataLakeRuntimeService = dataLakeRuntimeService;
        this.dataLakeReaderFactory = dataLakeReaderFactory;
        this.catalogService = catalogService;
        this.dataLakeConfigurationService = dataLakeConfigurationService;
        this.lockServiceFactory = lockServiceFactory;
    }

    @Override
    public SystemJobResult execute(final Config config, final SystemJobContext ctx) throws JobExecutionException {
        // These two lines run before the try, so anything they throw escapes execute instead of
        // becoming an error result. The stored text is split on dots back into namespace levels.
        final var tableIdentifier = TableIdentifier.of(Namespace.of(config.tableNamespace().split("\\.")), config.tableName());
        // Example: namespace logs.prod and table events give
        // cluster-lock:datalake-catalog-table-refresh:logs.prod.events, built from the raw config
        // text rather than the parsed identifier.
        final String lockResource = LOCK_RESOURCE_PREFIX + config.tableNamespace() + "." + config.tableName();

        try (final RefreshingLockService lockService = lockServiceFactory.create()) {
            // If another run holds this table's lock, AlreadyLockedException is thrown here and
            // handled below as success.
            lockService.acquireAndKeepLock(lockResource, lockResource);

            return dataLakeRuntimeService.activeCatalog()
                    .map(icebergCatalog -> {
                        final var dataLakeReader = dataLakeReaderFactory.create(icebergCatalog);
                        // A null action makes this switch throw NullPointerException, which the
                        // generic catch turns into an error result.
                        switch (config.action()) {
                            // Passes a one-element list through the shared builder: if the
                            // namespace has no metadata an empty list is passed, and a failed
                            // statistics read still adds the table with null statistics.
                            case POPULATE -> catalogService.populateCatalogFromIcebergTables(
                                    DataLakeCatalogFullSyncJob.getTableInfos(icebergCatalog, dataLakeReader, List.of(tableIdentifier)));
                            case DELETE -> {
                                // With no matching entry the branch does nothing and the job still
                                // reports success.
                                final Optional<CatalogEntry> catalogEntry = catalogService.findByIcebergTableIdentifier(tableIdentifier);

                                catalogEntry.ifPresent(entry -> {
                                    // Runs for every found entry, whether or not the entry itself
                                    // is deleted below.
                                    catalogService.clearTableIdentifiers(List.of(tableIdentifier));

                                    // If there is no underlying archive config and no restore history, delete this catalog entry
                                    if (dataLakeConfigurationService.get(entry.archiveConfigId()).isEmpty() && CollectionUtils.isEmpty(entry.restoreHistory())) {
                                        // CollectionUtils.isEmpty treats a null restore history
                                        // like an empty one, so either allows deletion once the
                                        // archive config lookup comes back empty.
                                        catalogService.delete(entry);
                                    }
                                });
                            }
                        }
                        // Reached for both actions whether or not the catalog changed.
                        return SystemJobResult.success();
                    })
                    .orElseGet(() -> {
                        // A missing catalog is an error here too, logged with the table so the
                        // skipped refresh can be traced.
                        LOG.warn("No active Iceberg catalog available, skipping table refresh for <{}.{}>.",
                                config.tableNamespace(), config.tableName());
                        return SystemJobResult.withError();
                    });

        } catch (final AlreadyLockedException e) {
            // The table's lock is held elsewhere, so the refresh is treated as already being done
            // and counts as success.
            LOG.debug("Table refresh for <{}.{}> already running, skipping.", config.tableNamespace(), config.tableName());
            return SystemJobResult.success();
        } catch (final Exception e) {
            // Other exceptions from the lock, the catalog service or the switch end here; the
            // trailing exception argument logs the stack trace.
            LOG.error("Error refreshing catalog for table <{}.{}>", config.tableNamespace(), config.tableName(), e);
            return SystemJobResult.withError();
        }
    }

    @AutoValue
    @JsonDeserialize(builder = Config.Builder.class)
    @JsonTypeName(TYPE_NAME)
    public abstract static class Config implements SystemJobConfig {

        /**
         * JSON names are snake_case and match the builder setters, so a stored config deserializes
         * through the builder.
         */
        @JsonProperty("action")
        public abstract Action action();

        @JsonProperty("table_namespace")
        public abstract String tableNamespace();

        @JsonProperty("table_name")
        public abstract String tableName();

        /**
         * Fills in namespace, name and action in that order, e.g. <logs.prod.events> (action:
         * POPULATE).
         */
        @Override
        public SystemJobInfo toInfo() {
            return SystemJobInfo.builder()
                    .type(type())
                    .description("Refreshes a Data Lake catalog entry for a specific table.")
                    .statusInfo(StringUtils.f("Refreshing catalog for table <%s.%s> (action: %s).", tableNamespace(), tableName(), action()))
                    .isCancelable(false)
                    .reportsProgress(false)
                    .build();
        }

        @AutoValue.Builder
        public abstract static class Builder implements SystemJobConfig.Builder<Builder> {
            /**
             * Also the Jackson entry point, so deserialization starts with type set to TYPE_NAME;
             * AutoValue's build fails if action, namespace or name is left unset.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataLakeCatalogTableRefreshJob_Config.Builder().type(TYPE_NAME);
            }

            @JsonProperty("action")
            public abstract Builder action(Action action);

            @JsonProperty("table_namespace")
            public abstract Builder tableNamespace(String tableNamespace);

            @JsonProperty("table_name")
            public abstract Builder tableName(String tableName);

            public abstract Config build();
        }
    }

    /**
     * The namespace is stored through Namespace.toString(), and execute splits that text on dots
     * back into its levels.
     */
    public static Config createConfig(final Action action, final TableIdentifier tableIdentifier) {
        // Example: identifier logs.prod.events yields namespace text logs.prod and name events,
        // which execute turns back into the same identifier.
        return Config.Builder.create()
                .action(action)
                .tableNamespace(tableIdentifier.namespace().toString())
                .tableName(tableIdentifier.name())
                .build();
    }
}
