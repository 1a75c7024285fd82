/*
 * Rebuilds the Data Lake catalog from two sources: the tables listed by the active Iceberg catalog
 * and the stored archiving configurations. execute takes a fixed-name cluster lock, resolves the
 * active catalog, creates a reader for it and calls fullSync, which reads both sources before
 * writing anything. The table pass writes table info and clears stale table identifiers, then
 * orphaned config entries are removed and the remaining configs are applied. getTableInfos is
 * static and package-visible so the single-table refresh job builds table info the same way.
 */
package org.zennoren.plugins.datalake.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.AssistedInject;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.zennoren.plugins.datalake.DataLakeRuntimeService;
import org.zennoren.plugins.datalake.TableInfo;
import org.zennoren.plugins.datalake.archive.DataLakeReader;
import org.zennoren.plugins.datalake.archive.TableStatistics;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.NamespaceMetadata;
import org.zennoren.plugins.datalake.rest.DataLakeArchivingConfiguration;
import org.zennoren.plugins.datalake.rest.DataLakeConfigurationService;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.system.SystemJob;
import org.zennoren.scheduler.system.SystemJobConfig;
import org.zennoren.scheduler.system.SystemJobContext;
import org.zennoren.scheduler.system.SystemJobInfo;
import org.zennoren.scheduler.system.SystemJobResult;
import org.graylog2.cluster.lock.AlreadyLockedException;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLakeCatalogFullSyncJob implements SystemJob<DataLakeCatalogFullSyncJob.Config> {

    public static final String TYPE_NAME = "datalake-catalog-full-sync";

    /**
     * One fixed name, so every run of this job on any node contends for the same lock; the name is
     * passed as both arguments of acquireAndKeepLock.
     */
    private static final String LOCK_RESOURCE = "cluster-lock:" + TYPE_NAME;

    private static final Logger LOG = LoggerFactory.getLogger(DataLakeCatalogFullSyncJob.class);

    private final DataLakeRuntimeService dataLakeRuntimeService;
    private final DataLakeReader.Factory dataLakeReaderFactory;
    private final DataLakeCatalogService catalogService;
    private final DataLakeConfigurationService dataLakeConfigurationService;
    private final RefreshingLockService.Factory lockServiceFactory;

    public interface Factory extends SystemJob.Factory<DataLakeCatalogFullSyncJob> {
        @Override
        DataLakeCatalogFullSyncJob create();
    }

    @AssistedInject
    public DataLakeCatalogFullSyncJob(final DataLakeRuntimeService dataLakeRuntimeService,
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
        // As a try resource, the lock service is closed whenever the block exits, including
        // through the returns and the exceptions caught below.
        try (final RefreshingLockService lockService = lockServiceFactory.create()) {
            lockService.acquireAndKeepLock(LOCK_RESOURCE, LOCK_RESOURCE);

            return dataLakeRuntimeService.activeCatalog()
                    .map(icebergCatalog -> {
                        final var dataLakeReader = dataLakeReaderFactory.create(icebergCatalog);
                        fullSync(icebergCatalog, dataLakeReader);
                        return SystemJobResult.success();
                    })
                    .orElseGet(() -> {
                        LOG.warn("No active Iceberg catalog available, skipping full catalog sync.");
                        return SystemJobResult.withError();
                    });

        } catch (final AlreadyLockedException e) {
            // Losing the lock means another run already holds it, so this run ends as success
            // instead of repeating the sync.
            LOG.debug("Full sync already running on another node, skipping.");
            return SystemJobResult.success();
        } catch (final Exception e) {
            // Any other failure, including one thrown inside fullSync, becomes an error result
            // rather than escaping execute.
            LOG.error("Error executing full catalog sync", e);
            return SystemJobResult.withError();
        }
    }

    private void fullSync(final IcebergCatalog icebergCatalog, final DataLakeReader dataLakeReader) {
        final List<DataLakeArchivingConfiguration> allArchivingConfigs = dataLakeConfigurationService.all();
        final List<TableIdentifier> allTableIdentifiers = icebergCatalog.listTables();

        // If the table pass throws, the archive-config pass never runs and execute reports an
        // error.
        populateTableInfoFromIcebergCatalog(icebergCatalog, dataLakeReader, allTableIdentifiers);
        synchronizeArchiveConfigs(allArchivingConfigs);
    }

    private void populateTableInfoFromIcebergCatalog(final IcebergCatalog icebergCatalog,
                                                     final DataLakeReader dataLakeReader,
                                                     final List<TableIdentifier> allTableIdentifiers) {
        final List<TableInfo> tableInfos = getTableInfos(icebergCatalog, dataLakeReader, allTableIdentifiers);
        catalogService.populateCatalogFromIcebergTables(tableInfos);
        // Receives the same list that was just written, so both calls agree on which tables exist;
        // a table dropped by getTableInfos is absent from both.
        catalogService.clearOrphanTableIdentifiers(tableInfos);
    }

    private void synchronizeArchiveConfigs(final List<DataLakeArchivingConfiguration> allArchivingConfigs) {
        final List<String> configIds = allArchivingConfigs.stream().map(DataLakeArchivingConfiguration::id).toList();
        // Orphans are removed before population, so entries written by the next call cannot be
        // removed in this run.
        catalogService.removeOrphans(configIds);
        catalogService.populateCatalogFromArchiveConfigs(allArchivingConfigs);

    }

    /**
     * Keeps only identifiers whose namespace metadata loads, in input order. For [a.t1, b.t2,
     * a.t3], where namespace b has no metadata, the result holds t1 and t3. Empty input gives an
     * empty list, and Stream.toList makes the result unmodifiable.
     */
    static List<TableInfo> getTableInfos(final IcebergCatalog icebergCatalog,
                                         final DataLakeReader dataLakeReader,
                                         final List<TableIdentifier> tableIdentifiers) {
        return tableIdentifiers.stream().flatMap(tableIdentifier -> {
            final Optional<NamespaceMetadata> namespaceMetadata = icebergCatalog.loadMetadata(tableIdentifier.namespace());
            if (namespaceMetadata.isEmpty()) {
                return Stream.empty();
            }

            // Statistics are optional: an IOException is logged and the table is still returned
            // with null statistics. Other exceptions are not caught and abort the whole list.
            TableStatistics tableStats = null;
            try {
                tableStats = dataLakeReader.getTableStatistics(tableIdentifier);
            } catch (final IOException e) {
                LOG.warn("Unable to get statistics for iceberg table <{}>", tableIdentifier);
            }

            return Stream.of(new TableInfo(tableIdentifier, namespaceMetadata.get(), tableStats));
        }).toList();
    }

    /**
     * Carries nothing beyond its type; toInfo marks the job as neither cancelable nor reporting
     * progress.
     */
    @AutoValue
    @JsonDeserialize(builder = Config.Builder.class)
    @JsonTypeName(TYPE_NAME)
    public abstract static class Config implements SystemJobConfig {

        @Override
        public SystemJobInfo toInfo() {
            return SystemJobInfo.builder()
                    .type(type())
                    .description("Performs a full synchronization of the Data Lake catalog.")
                    .statusInfo("Running full Data Lake catalog sync.")
                    .isCancelable(false)
                    .reportsProgress(false)
                    .build();
        }

        @AutoValue.Builder
        public abstract static class Builder implements SystemJobConfig.Builder<Builder> {
            /**
             * Also the Jackson entry point, so a deserialized config starts with its type preset
             * to TYPE_NAME.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataLakeCatalogFullSyncJob_Config.Builder().type(TYPE_NAME);
            }

            public abstract Config build();
        }
    }

    /**
     * Type is the only property, so this is the complete config for scheduling a full sync.
     */
    public static Config createConfig() {
        return Config.Builder.create().build();
    }
}
