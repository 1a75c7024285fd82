/*
 * Guice wiring for the data lake plugin, driven by two switches fixed at construction: the enabled
 * flag passed in and the search feature flag. When disabled, it only registers Jackson subtype
 * names for the three scheduler jobs' config and data classes, then stops. When enabled, it adds
 * the jobs, assisted factories, journal, output, migrations, services, REST resources and backend
 * service, and installs a nested views module for query types. The search flag additionally gates
 * query services, progress listeners, the search job service, the query REST resource and the
 * Iceberg query backend.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.collect.Sets;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.OptionalBinder;
import com.google.inject.name.Names;

import java.util.Set;
import java.util.concurrent.Semaphore;

import org.zennoren.plugins.datawarehouse.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataLakeReader;
import org.zennoren.plugins.datawarehouse.archive.DataLakeRetentionPeriodical;
import org.zennoren.plugins.datawarehouse.archive.DataLakeRetrievalJob;
import org.zennoren.plugins.datawarehouse.audit.DataLakeAuditEventTypes;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendMonitorService;
import org.zennoren.plugins.datawarehouse.backendaccess.FSBackendAccessValidationEventHandler;
import org.zennoren.plugins.datawarehouse.iceberg.DataLakeIcebergConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeNativeIcebergTableScanQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.JobStoringDataLakeQueryServiceDecorator;
import org.zennoren.plugins.datawarehouse.iceberg.query.jobs.DataLakeSearchJobService;
import org.zennoren.plugins.datawarehouse.iceberg.query.progress.QueryProgressListener;
import org.zennoren.plugins.datawarehouse.iceberg.query.progress.QueryProgressListenerFactory;
import org.zennoren.plugins.datawarehouse.iceberg.query.progress.StoreProgressInSearchJobStateQueryProgressListener;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergBackend;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergBackendQuery;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergRowListHandler;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergRowsList;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergSearchTypeHandler;
import org.zennoren.plugins.datawarehouse.migration.V20240715065605_DeleteInstantArchving;
import org.zennoren.plugins.datawarehouse.migration.V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.migration.V20240813151532_MigrateDWHRestoreJob;
import org.zennoren.plugins.datawarehouse.migration.V20250210101120_MigrateDwhUserToDataLakeUser;
import org.zennoren.plugins.datawarehouse.migration.V20250213172943_MigrateJobDefinitionTitlesAndDescriptions;
import org.zennoren.plugins.datawarehouse.migration.V20250314105000_AssignBackendToCluster;
import org.zennoren.plugins.datawarehouse.output.DataLakeArchiveSelectionService;
import org.zennoren.plugins.datawarehouse.output.DataLakeFilterCreationValidator;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalConfig;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalProvider;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalReader;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalWriter;
import org.zennoren.plugins.datawarehouse.output.DataLakeOutput;
import org.zennoren.plugins.datawarehouse.rest.DataLakeBackendResource;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigResource;
import org.zennoren.plugins.datawarehouse.rest.DataLakeQueryResource;
import org.zennoren.plugins.datawarehouse.rest.DataLakeResource;
import org.zennoren.plugins.datawarehouse.rest.DataLakeRestPermissions;
import org.zennoren.plugins.datawarehouse.rest.DataLakeSettingsProvider;
import org.zennoren.plugins.datawarehouse.rest.DataLakeStreamDeletionGuard;
import org.zennoren.plugins.views.ViewsModule;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.db.SearchJobService;
import org.zennoren.plugins.views.search.explain.StreamQueryExplainer;
import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.shared.journal.Journal;
import org.graylog2.streams.filters.DestinationFilterCreationValidator;

public class DataLakeModule extends ViewsModule {
    /**
     * Supplied by the caller. When false, configure stops after subtype registration and
     * getConfigBeans returns no storage beans.
     */
    private final boolean enabled;
    /**
     * Feature flag name read in the constructor to set searchEnabled.
     */
    public static final String DATA_WAREHOUSE_SEARCH = "data_warehouse_search";
    /**
     * Captured once from the feature flags, so a flag change later has no effect on this module
     * instance.
     */
    private final boolean searchEnabled;
    /**
     * Used for the journal config bean and to pick the cloud or database backend service.
     */
    private final Configuration configuration;

    /**
     * FeatureFlags is consulted only here and not kept.
     */
    public DataLakeModule(Configuration configuration, FeatureFlags featureFlags, boolean enabled) {
        this.enabled = enabled;
        this.searchEnabled = featureFlags.isOn(DATA_WAREHOUSE_SEARCH);
        this.configuration = configuration;
    }

    /**
     * Returns the union of two independent sets. For example, enabled=false with the search flag
     * on yields only the query configuration bean, while enabled=true with the flag off yields the
     * journal, Iceberg and system beans.
     */
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        Set<PluginConfigBean> searchConfig = searchEnabled ? Set.of(new DataLakeQueryConfiguration()) : Set.of();
        Set<PluginConfigBean> config = enabled ? Set.of(new DataLakeJournalConfig(configuration),
                        new DataLakeIcebergConfiguration(),
                        new DataLakeSystemConfig())
                : Set.of();
        return Sets.union(searchConfig, config);
    }

    @Override
    protected void configure() {
        // The type ids are the same names that addDataLakeJobs uses for scheduler jobs. Each id is
        // registered for both the Data and the Config class, so job payloads under these ids can
        // still be mapped while every other binding is skipped.
        if (!enabled) {
            DataLakeModule.this.registerJacksonSubtype(DataLakeRetrievalJob.Data.class, "data-warehouse-retrieval-v1");
            DataLakeModule.this.registerJacksonSubtype(DataLakeRetrievalJob.Config.class, "data-warehouse-retrieval-v1");
            DataLakeModule.this.registerJacksonSubtype(DataLakeDeletionJob.Data.class, "data-warehouse-delete-v1");
            DataLakeModule.this.registerJacksonSubtype(DataLakeDeletionJob.Config.class, "data-warehouse-delete-v1");
            DataLakeModule.this.registerJacksonSubtype(DataLakeOptimizeJob.Data.class, "data-warehouse-optimize-v1");
            DataLakeModule.this.registerJacksonSubtype(DataLakeOptimizeJob.Config.class, "data-warehouse-optimize-v1");
            return;
        }
        // Registered without an explicit type name, unlike the job classes above.
        DataLakeModule.this.registerJacksonSubtype(IcebergRowsList.class);
        addDataLakeJobs();
        installDataLakeFactories();
        addJournalBindings();
        // Registers the output under the id "data-warehouse" for filtered message routing.
        addFilteredMessageOutput("data-warehouse", DataLakeOutput.class);

        // setBinding on an OptionalBinder supplies the actual binding, overriding any default
        // another module provides for this validator.
        OptionalBinder.newOptionalBinder(binder(), DestinationFilterCreationValidator.class)
                .setBinding()
                .to(DataLakeFilterCreationValidator.class);

        addPluginUISettingsProvider("org.zennoren.plugins.storage.data_warehouse", DataLakeSettingsProvider.class);
        addStreamDeletionGuard(DataLakeStreamDeletionGuard.class);
        addMigrations();
        // The catalog factory and journal writer are lazy singletons, created on first injection.
        // The three services below are eager and are built at injector creation.
        bind(IcebergCatalogFactory.class).in(Scopes.SINGLETON);
        bind(DataLakeJournalWriter.class).in(Scopes.SINGLETON);
        bind(DataLakeService.class).asEagerSingleton();
        bind(DataLakeEstimationService.class).asEagerSingleton();
        bind(DataLakeArchiveSelectionService.class).asEagerSingleton();
        // Everything in this block exists only while the search feature flag was on at
        // construction.
        if (searchEnabled) {
            // Assisted-inject factory: QueryProgressListenerFactory methods return
            // QueryProgressListener instances implemented by the search-job-state listener, with
            // assisted arguments supplied by callers.
            install(new FactoryModuleBuilder()
                    .implement(QueryProgressListener.class, StoreProgressInSearchJobStateQueryProgressListener.class)
                    .build(QueryProgressListenerFactory.class));

            // Two DataLakeQueryService bindings share one interface, so consumers must select an
            // implementation with the matching @Named value. An unqualified injection of the
            // interface is not bound here.
            bind(DataLakeQueryService.class)
                    .annotatedWith(Names.named("DataLakeNativeIcebergTableScanQueryService"))
                    .to(DataLakeNativeIcebergTableScanQueryService.class)
                    .asEagerSingleton();

            bind(DataLakeQueryService.class)
                    .annotatedWith(Names.named("JobStoringDataLakeQueryServiceDecorator"))
                    .to(JobStoringDataLakeQueryServiceDecorator.class)
                    .asEagerSingleton();

            // Replaces the optional SearchJobService with the data lake implementation, scoped as
            // a singleton.
            OptionalBinder.newOptionalBinder(binder(), SearchJobService.class)
                    .setBinding()
                    .to(DataLakeSearchJobService.class)
                    .in(Scopes.SINGLETON);
            registerSearchValidator(DataLakeLicenseCheckValidator.class);
        }

        // Bound outside the search block, so the explainer is active whenever the module is
        // enabled.
        OptionalBinder.newOptionalBinder(binder(), StreamQueryExplainer.class)
                .setBinding()
                .to(DataLakeStreamQueryExplainer.class);

        bind(FSBackendAccessValidationEventHandler.class).asEagerSingleton();
        bind(DataLakeNotificationService.class).asEagerSingleton();
        addRestResources();
        // Added to the service set as a singleton, so the runtime service takes part in the
        // managed service lifecycle.
        serviceBinder().addBinding()
                .to(DataLakeRuntimeService.class)
                .in(Scopes.SINGLETON);
        addPeriodical(DataLakeRetentionPeriodical.class);
        // Passes the same search flag down so Jackson and query backend registrations stay
        // consistent with this module's bindings.
        install(new DataLakeViewsModule(searchEnabled));
        // Exactly one backend service implementation is bound, chosen by the configuration's cloud
        // setting.
        if (configuration.isCloud()) {
            bind(DataLakeBackendService.class).to(DataLakeCloudBackendService.class).asEagerSingleton();
        } else {
            bind(DataLakeBackendService.class).to(DataLakeDBBackendService.class).asEagerSingleton();
        }
    }

    /**
     * Each class is added to the migration set; the class names carry timestamps.
     */
    private void addMigrations() {
        addMigration(V20240715065605_DeleteInstantArchving.class);
        addMigration(V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig.class);
        addMigration(V20240813151532_MigrateDWHRestoreJob.class);
        addMigration(V20250210101120_MigrateDwhUserToDataLakeUser.class);
        addMigration(V20250213172943_MigrateJobDefinitionTitlesAndDescriptions.class);
        addMigration(V20250314105000_AssignBackendToCluster.class);
    }

    /**
     * The query resource is exposed only with search enabled. Permissions and audit event types
     * are always registered.
     */
    private void addRestResources() {
        addRestResource(DataLakeResource.class);
        addRestResource(DataLakeBackendResource.class);
        addRestResource(DataLakeConfigResource.class);
        if (searchEnabled) {
            addRestResource(DataLakeQueryResource.class);
        }
        addPermissions(DataLakeRestPermissions.class);
        addAuditEventTypes(DataLakeAuditEventTypes.class);
    }

    /**
     * None of these builders call implement, so Guice constructs each factory method's declared
     * return type directly, using its assisted constructor parameters.
     */
    private void installDataLakeFactories() {
        install(new FactoryModuleBuilder().build(DataLakeReader.Factory.class));
        install(new FactoryModuleBuilder().build(DataLakeJournalReader.Factory.class));
        install(new FactoryModuleBuilder().build(DataLakeCatalogRefreshService.Factory.class));
        install(new FactoryModuleBuilder().build(BackendMonitorService.Factory.class));
    }

    private void addJournalBindings() {
        bind(Journal.class).annotatedWith(DataLakeJournal.class).toProvider(DataLakeJournalProvider.class);
        // One shared semaphore instance starting with zero permits, so acquire blocks until some
        // holder of the same instance calls release.
        bind(Semaphore.class).annotatedWith(DataLakeJournalSignal.class).toInstance(new Semaphore(0));

        // The same provider class is also registered as a managed service, scoped as a singleton.
        serviceBinder().addBinding().toProvider(DataLakeJournalProvider.class).in(Scopes.SINGLETON);
    }

    /**
     * Each job ties a type id to its job class, factory, config and data types. These ids must
     * stay equal to those registered in configure's disabled branch.
     */
    private void addDataLakeJobs() {
        addSchedulerJob(
                "data-warehouse-retrieval-v1",
                DataLakeRetrievalJob.class,
                DataLakeRetrievalJob.Factory.class,
                DataLakeRetrievalJob.Config.class,
                DataLakeRetrievalJob.Data.class);
        addSchedulerJob(
                "data-warehouse-delete-v1",
                DataLakeDeletionJob.class,
                DataLakeDeletionJob.Factory.class,
                DataLakeDeletionJob.Config.class,
                DataLakeDeletionJob.Data.class
        );
        addSchedulerJob(
                "data-warehouse-optimize-v1",
                DataLakeOptimizeJob.class,
                DataLakeOptimizeJob.Factory.class,
                DataLakeOptimizeJob.Config.class,
                DataLakeOptimizeJob.Data.class
        );
    }

    /**
     * Separate ViewsModule installed by the outer module. Jackson subtypes are registered
     * unconditionally; backend and handler map entries only with search enabled.
     */
    private static class DataLakeViewsModule extends ViewsModule {
        private final boolean searchEnabled;

        public DataLakeViewsModule(final boolean searchEnabled) {
            this.searchEnabled = searchEnabled;
        }

        @Override
        protected void configure() {
            // The subtype name equals the query backend map key below, linking the serialized
            // query type to IcebergBackend.
            registerJacksonSubtype(IcebergBackendQuery.class, "data_warehouse_iceberg");
            registerJacksonSubtype(IcebergRowsList.Result.class);
            if (searchEnabled) {
                queryBackendBinder().addBinding("data_warehouse_iceberg").to(IcebergBackend.class);
                // The "iceberg-rows" key maps that search type name to its handler in the map
                // built by icebergSearchTypeHandlerBinder.
                icebergSearchTypeHandlerBinder().addBinding("iceberg-rows").to(IcebergRowListHandler.class);
            }
        }

        /**
         * The anonymous TypeLiteral subclass preserves the generic wildcard value type, which a
         * plain Class cannot express. Guice treats MapBinders with the same key and value types as
         * one shared map.
         */
        private MapBinder<String, IcebergSearchTypeHandler<? extends SearchType>> icebergSearchTypeHandlerBinder() {
            return MapBinder.newMapBinder(binder(),
                    TypeLiteral.get(String.class),
                    new TypeLiteral<IcebergSearchTypeHandler<? extends SearchType>>() {
                    });
        }
    }
}
