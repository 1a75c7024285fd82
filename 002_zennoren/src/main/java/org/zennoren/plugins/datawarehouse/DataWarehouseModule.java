/*
 * Guice plugin module that wires the Data Warehouse feature into the server, switched entirely by
 * the enabled flag given at construction. When enabled, it adds config beans, scheduler jobs,
 * assisted-inject factories, a qualified journal with its signal semaphore, an output, validators,
 * migrations, REST resources and background services. When disabled, it adds no config beans and
 * registers only the job Config and Data subtypes with Jackson. Job records of these types can
 * then still be deserialized while nothing else of the feature is bound.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.inject.Scopes;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.OptionalBinder;

import java.util.Set;
import java.util.concurrent.Semaphore;

import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.plugins.datawarehouse.audit.DataWarehouseAuditEventTypes;
import org.zennoren.plugins.datawarehouse.backendaccess.FSBackendAccessValidationEventHandler;
import org.zennoren.plugins.datawarehouse.iceberg.DataWarehouseIcebergConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datawarehouse.migration.V20240715065605_DeleteInstantArchving;
import org.zennoren.plugins.datawarehouse.migration.V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.migration.V20240813151532_MigrateDWHRestoreJob;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseArchiveSelectionService;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseFilterCreationValidator;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalConfig;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalProvider;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalReader;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalWriter;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseOutput;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseBackendResource;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigResource;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseResource;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseRestPermissions;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseSettingsProvider;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseStreamDeletionGuard;
import org.zennoren.plugins.views.search.explain.StreamQueryExplainer;
import org.graylog2.Configuration;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.shared.journal.Journal;
import org.graylog2.streams.filters.DestinationFilterCreationValidator;

public class DataWarehouseModule extends PluginModule {

    /**
     * Chooses between full wiring and Jackson-only registration; both getConfigBeans and configure
     * branch on it.
     */
    private final boolean enabled;
    /**
     * Server configuration handed to the journal config bean.
     */
    private final Configuration configuration;
    public DataWarehouseModule(final Configuration configuration, final boolean enabled) {

        this.enabled = enabled;
        this.configuration = configuration;
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // When disabled, an empty set is returned, so no Data Warehouse settings are read.
        if (!enabled) {
            return Set.of();
        }
        // Each call builds fresh bean instances; the journal config is built from the server
        // configuration.
        return Set.of(new DataWarehouseJournalConfig(configuration), new DataWarehouseIcebergConfiguration());
    }

    @Override
    protected void configure() {
        if (!enabled) {
            // When disabled, only the job data and config subtypes are registered with Jackson.
            registerJacksonSubtype(DataWarehouseRetrievalJob.Data.class, "data-warehouse-retrieval-v1");
            // Data and Config share one type name per job. The names match the scheduler job type
            // strings in addDataWarehouseJobs, so records written while enabled still resolve to
            // these classes when disabled.
            registerJacksonSubtype(DataWarehouseRetrievalJob.Config.class, "data-warehouse-retrieval-v1");
            registerJacksonSubtype(DataWarehouseDeletionJob.Data.class, "data-warehouse-delete-v1");
            registerJacksonSubtype(DataWarehouseDeletionJob.Config.class, "data-warehouse-delete-v1");
            registerJacksonSubtype(DataWarehouseOptimizeJob.Data.class, "data-warehouse-optimize-v1");
            registerJacksonSubtype(DataWarehouseOptimizeJob.Config.class, "data-warehouse-optimize-v1");
            // The early return means none of the bindings below exist when disabled.
            return;
        }
        addDataWarehouseJobs();
        installDataWarehouseFactories();
        addJournalBindings();

        addFilteredMessageOutput("data-warehouse", DataWarehouseOutput.class);
        // This sets the value of an optional binding, so this validator replaces any default bound
        // for DestinationFilterCreationValidator.
        OptionalBinder.newOptionalBinder(binder(), DestinationFilterCreationValidator.class).setBinding().to(DataWarehouseFilterCreationValidator.class);
        addPluginUISettingsProvider("org.zennoren.plugins.storage.data_warehouse", DataWarehouseSettingsProvider.class);
        addStreamDeletionGuard(DataWarehouseStreamDeletionGuard.class);
        addMigration(V20240715065605_DeleteInstantArchving.class);
        addMigration(V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig.class);
        addMigration(V20240813151532_MigrateDWHRestoreJob.class);
        bind(IcebergCatalogFactory.class).in(Scopes.SINGLETON);
        bind(DataWarehouseJournalWriter.class).in(Scopes.SINGLETON);
        // Eager singletons are created when the injector starts rather than on first use.
        bind(DataWarehouseService.class).asEagerSingleton();
        bind(DataWarehouseEstimationService.class).asEagerSingleton();
        bind(DataWarehouseArchiveSelectionService.class).asEagerSingleton();
        OptionalBinder.newOptionalBinder(binder(), StreamQueryExplainer.class).setBinding().to(DataWarehouseStreamQueryExplainer.class);
        bind(FSBackendAccessValidationEventHandler.class).asEagerSingleton();
        bind(DataWarehouseNotificationService.class).asEagerSingleton();
        addRestResources();

        // The runtime service is registered as a managed service in singleton scope.
        serviceBinder().addBinding().to(DataWarehouseRuntimeService.class).in(Scopes.SINGLETON);
    }

    /**
     * Registers the REST endpoints, their permissions and their audit event types.
     */
    private void addRestResources() {
        addRestResource(DataWarehouseResource.class);
        addRestResource(DataWarehouseBackendResource.class);
        addRestResource(DataWarehouseConfigResource.class);
        addPermissions(DataWarehouseRestPermissions.class);

        addAuditEventTypes(DataWarehouseAuditEventTypes.class);
    }

    private void installDataWarehouseFactories() {
        // Guice generates implementations of these assisted-inject factory interfaces.
        install(new FactoryModuleBuilder().build(DataWarehouseReader.Factory.class));
        install(new FactoryModuleBuilder().build(DataWarehouseJournalReader.Factory.class));
        install(new FactoryModuleBuilder().build(DataWarehouseCatalogRefreshService.Factory.class));
    }

    private void addJournalBindings() {
        // The qualifier keeps this journal separate from any unqualified Journal binding.
        bind(Journal.class).annotatedWith(DataWarehouseJournal.class).toProvider(DataWarehouseJournalProvider.class);
        // A single shared semaphore that starts with zero permits, so any acquire blocks until
        // something releases a permit.
        bind(Semaphore.class).annotatedWith(DataWarehouseJournalSignal.class).toInstance(new Semaphore(0));
        // The same provider type is also registered as a managed service in singleton scope.
        serviceBinder().addBinding().toProvider(DataWarehouseJournalProvider.class).in(Scopes.SINGLETON);
    }

    private void addDataWarehouseJobs() {
        // Each job registers its type name plus its factory, config and data classes with the
        // scheduler; the names match the Jackson subtypes registered in the disabled branch.
        addSchedulerJob("data-warehouse-retrieval-v1", DataWarehouseRetrievalJob.class, DataWarehouseRetrievalJob.Factory.class, DataWarehouseRetrievalJob.Config.class, DataWarehouseRetrievalJob.Data.class);
        addSchedulerJob("data-warehouse-delete-v1", DataWarehouseDeletionJob.class, DataWarehouseDeletionJob.Factory.class, DataWarehouseDeletionJob.Config.class, DataWarehouseDeletionJob.Data.class);
        addSchedulerJob("data-warehouse-optimize-v1", DataWarehouseOptimizeJob.class, DataWarehouseOptimizeJob.Factory.class, DataWarehouseOptimizeJob.Config.class, DataWarehouseOptimizeJob.Data.class);
    }
}
