/*
 * Wires the data lake plugin into Guice: the constructor captures an output switch, an
 * internal-store switch and three feature flags, and both getConfigBeans and configure read only
 * those captured values. configure always registers a UI settings provider and one traffic
 * migration. When the output switch is off, it only keeps the three scheduler job payload types
 * known to Jackson and stops. Otherwise it binds scheduler and system jobs, the journal, services,
 * REST resources, migrations and search pieces, gating each group on the flags. Search backend
 * bindings go to a nested ViewsModule and external data lake bindings to ExternalDataLakeModule,
 * both given the same flags.
 */
package org.zennoren.plugins.datalake;

import com.google.common.collect.Sets;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;
import com.google.inject.name.Names;

import java.util.Set;
import java.util.concurrent.Semaphore;

import org.zennoren.plugins.datalake.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datalake.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datalake.archive.DataLakeReader;
import org.zennoren.plugins.datalake.archive.DataLakeRetentionPeriodical;
import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
import org.zennoren.plugins.datalake.archive.IcebergRetrievalOperation;
import org.zennoren.plugins.datalake.audit.DataLakeAuditEventTypes;
import org.zennoren.plugins.datalake.backendaccess.FSBackendAccessValidationEventHandler;
import org.zennoren.plugins.datalake.common.search.DataLakeSearchResult;
import org.zennoren.plugins.datalake.externaldatalake.ExternalDataLakeModule;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeFieldsProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeType;
import org.zennoren.plugins.datalake.externaldatalake.common.search.ExternalDataLakeBackend;
import org.zennoren.plugins.datalake.externaldatalake.common.search.ExternalDataLakeBackendQuery;
import org.zennoren.plugins.datalake.externaldatalake.common.search.ExternalDataLakeRowListHandler;
import org.zennoren.plugins.datalake.externaldatalake.common.search.ExternalDataLakeRowsList;
import org.zennoren.plugins.datalake.externaldatalake.common.search.ExternalDataLakeSearchTypeHandler;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.config.TrinoConnectionConfiguration;
import org.zennoren.plugins.datalake.externaldatalake.rest.DataLakesInfoResource;
import org.zennoren.plugins.datalake.externaldatalake.retrieval.ExternalDataLakeMultipleMessagesRetrievalRequest;
import org.zennoren.plugins.datalake.iceberg.DataLakeIcebergConfiguration;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datalake.iceberg.info.InternalDataLakeInfoProvider;
import org.zennoren.plugins.datalake.iceberg.io.CustomFileIOMetricsContext;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeNativeIcebergTableScanQueryService;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryConfiguration;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datalake.iceberg.query.jobs.DataLakeSearchJobService;
import org.zennoren.plugins.datalake.iceberg.query.progress.QueryProgressListener;
import org.zennoren.plugins.datalake.iceberg.query.progress.QueryProgressListenerFactory;
import org.zennoren.plugins.datalake.iceberg.query.progress.StoreProgressInSearchJobStateQueryProgressListener;
import org.zennoren.plugins.datalake.iceberg.retrieval.InternalDataLakeMultipleMessagesRetrievalRequest;
import org.zennoren.plugins.datalake.iceberg.search.IcebergBackend;
import org.zennoren.plugins.datalake.iceberg.search.IcebergBackendQuery;
import org.zennoren.plugins.datalake.iceberg.search.IcebergRowListHandler;
import org.zennoren.plugins.datalake.iceberg.search.IcebergRowsList;
import org.zennoren.plugins.datalake.iceberg.search.IcebergSearchTypeHandler;
import org.zennoren.plugins.datalake.jobs.DataLakeCatalogConfigRefreshJob;
import org.zennoren.plugins.datalake.jobs.DataLakeCatalogFullSyncJob;
import org.zennoren.plugins.datalake.jobs.DataLakeCatalogTableRefreshJob;
import org.zennoren.plugins.datalake.migration.V20240715065605_DeleteInstantArchving;
import org.zennoren.plugins.datalake.migration.V20240730080120_AddRuntimeDefaultValuesToDataLakeConfig;
import org.zennoren.plugins.datalake.migration.V20240813151532_MigrateDWHRestoreJob;
import org.zennoren.plugins.datalake.migration.V20250210101120_MigrateDwhUserToDataLakeUser;
import org.zennoren.plugins.datalake.migration.V20250213172943_MigrateJobDefinitionTitlesAndDescriptions;
import org.zennoren.plugins.datalake.migration.V20250314105000_AssignBackendToCluster;
import org.zennoren.plugins.datalake.migration.V20250821150000_MoveDataLakeRetrievalResult;
import org.zennoren.plugins.datalake.migration.V20250905110000_RenameDataWarehouseMongoCollections;
import org.zennoren.plugins.datalake.migration.V20250910150000_UpdateEnterpriseTrafficDocuments;
import org.zennoren.plugins.datalake.migration.V20250911130000_UpdateDataWarehouseMigrationMarkers;
import org.zennoren.plugins.datalake.migration.V20250912140000_UpdateDataWarehouseJobDefinitions;
import org.zennoren.plugins.datalake.migration.V20250912150000_UpdateDataWarehouseOptimizeJobTrigger;
import org.zennoren.plugins.datalake.migration.V20250929110000_UpdateRemainingDataWarehouseJobTrigger;
import org.zennoren.plugins.datalake.migration.V20251021160000_UpdateDataLakeRetrievalJobTriggers;
import org.zennoren.plugins.datalake.migration.V20251112120041_MigrateJournal;
import org.zennoren.plugins.datalake.migration.V20251209091551_Remove_Last_Know_Stream_Title;
import org.zennoren.plugins.datalake.output.DataLakeArchiveSelectionService;
import org.zennoren.plugins.datalake.output.DataLakeFilterCreationValidator;
import org.zennoren.plugins.datalake.output.DataLakeJournalConfig;
import org.zennoren.plugins.datalake.output.DataLakeJournalProvider;
import org.zennoren.plugins.datalake.output.DataLakeJournalReader;
import org.zennoren.plugins.datalake.output.DataLakeJournalWriter;
import org.zennoren.plugins.datalake.output.DataLakeOutput;
import org.zennoren.plugins.datalake.rest.DataLakeBackendResource;
import org.zennoren.plugins.datalake.rest.DataLakeConfigResource;
import org.zennoren.plugins.datalake.rest.DataLakeQueryResource;
import org.zennoren.plugins.datalake.rest.DataLakeResource;
import org.zennoren.plugins.datalake.rest.DataLakeRestPermissions;
import org.zennoren.plugins.datalake.rest.DataLakeRetrievalResultsResource;
import org.zennoren.plugins.datalake.rest.DataLakeSettingsProvider;
import org.zennoren.plugins.datalake.rest.DataLakeStreamDeletionGuard;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalOperation;
import org.zennoren.plugins.telemetry.suppliers.InternalDataLakeMetricsSupplier;
import org.zennoren.plugins.traffic.EnterpriseTrafficCounterCalculator;
import org.zennoren.plugins.views.ViewsModule;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.db.SearchJobService;
import org.zennoren.plugins.views.search.explain.StreamQueryExplainer;
import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.shared.journal.Journal;
import org.graylog2.streams.filters.DestinationFilterCreationValidator;
import org.graylog2.system.traffic.TrafficCounterCalculator;

public class DataLakeModule extends ViewsModule {

    /**
     * Output switch: when false, configure returns right after the Jackson job subtypes, and
     * getConfigBeans leaves out the journal, Iceberg and system config beans.
     */
    private final boolean enabled;
    /**
     * Feature flag names, read once in the constructor; the results are copied into final
     * booleans, so a flag change only reaches a module built afterwards.
     */
    public static final String ICEBERG_DATA_LAKE_SEARCH = "data_lake_search";
    public static final String EXTERNAL_DATA_LAKE_SEARCH = "external_data_lake_search";
    public static final String EXTERNAL_DATA_LAKE_TRINO = "external_data_lake_trino";
    public static final String EXTERNAL_DATA_LAKE_QUERY_SERVICE = "external_data_lake_query_service";
    private final boolean icebergSearchEnabled;
    private final boolean externalDataLakeSearchEnabled;
    private final boolean enableTrino;
    private final Configuration configuration;
    /**
     * Only consulted after the enabled check in configure, so it changes nothing when the output
     * switch is off; it gates traffic counting, telemetry, the internal info and fields provider,
     * and the backend access handler.
     */
    private final boolean internalDataLakeEnabled; //This is the master switch for Internal data lake

    /**
     * Flags are evaluated here and stored as booleans, so getConfigBeans and configure see one
     * fixed snapshot; featureFlags itself is not kept.
     */
    public DataLakeModule(final Configuration configuration, final FeatureFlags featureFlags, boolean enabled, boolean internalDataLakeEnabled) {
        this.enabled = enabled;
        this.icebergSearchEnabled = featureFlags.isOn(ICEBERG_DATA_LAKE_SEARCH);
        this.externalDataLakeSearchEnabled = featureFlags.isOn(EXTERNAL_DATA_LAKE_SEARCH);
        this.enableTrino = featureFlags.isOn(EXTERNAL_DATA_LAKE_TRINO);
        this.configuration = configuration;
        this.internalDataLakeEnabled = internalDataLakeEnabled;
    }

    /**
     * Builds the result from three independent conditional sets. Example: enabled false, iceberg
     * search off, external search on gives searchConfig {DataLakeQueryConfiguration}, config
     * empty, trinoConfig {TrinoConnectionConfiguration}, so two beans are returned.
     */
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Only add internal Iceberg config if either ICEBERG_DATA_LAKE_SEARCH or EXTERNAL_DATA_LAKE_SEARCH flag is enabled
        final Set<PluginConfigBean> searchConfig = !(icebergSearchEnabled || externalDataLakeSearchEnabled)
                ? Set.of()
                : Set.of(new DataLakeQueryConfiguration()); // TODO: Separate configuration

        // Only add the other config beans if data lake output is enabled
        final Set<PluginConfigBean> config = enabled
                ? Set.of(
                        new DataLakeJournalConfig(configuration),
                        new DataLakeIcebergConfiguration(),
                        new DataLakeSystemConfig()
                )
                : Set.of(); // Otherwise, return an empty set

        // Only add the Trino configuration if external data lake search is enabled.
        final Set<PluginConfigBean> trinoConfig = externalDataLakeSearchEnabled
                ? Set.of(new TrinoConnectionConfiguration()) // Add TrinoConnectionConfiguration
                : Set.of(); // Otherwise, return an empty set

        // Sets.union returns an unmodifiable view over the three sets; the bean classes all
        // differ, so nothing collapses as a duplicate.
        return Sets.union(Sets.union(searchConfig, config), trinoConfig);
    }

    @Override
    protected void configure() {
        // Both of these are registered before the enabled check, so the UI settings provider and
        // this traffic migration exist even when the output is disabled.
        addPluginUISettingsProvider("org.zennoren.plugins.storage.data_lake", DataLakeSettingsProvider.class);
        addMigration(V20250910150000_UpdateEnterpriseTrafficDocuments.class);
        // Everything below, including the scheduler jobs in addDataLakeJobs and the migrations in
        // addMigrations, is skipped when the output is off.
        if (!enabled) {
            // Keep the job subtypes registered while the feature is disabled
            registerJacksonSubtype(DataLakeRetrievalJob.Data.class, DataLakeRetrievalJob.TYPE_NAME);
            registerJacksonSubtype(DataLakeRetrievalJob.Config.class, DataLakeRetrievalJob.TYPE_NAME);
            registerJacksonSubtype(DataLakeDeletionJob.Data.class, DataLakeDeletionJob.TYPE_NAME);
            registerJacksonSubtype(DataLakeDeletionJob.Config.class, DataLakeDeletionJob.TYPE_NAME);
            registerJacksonSubtype(DataLakeOptimizeJob.Data.class, DataLakeOptimizeJob.TYPE_NAME);
            registerJacksonSubtype(DataLakeOptimizeJob.Config.class, DataLakeOptimizeJob.TYPE_NAME);
            return;
        }
        // Traffic counting and telemetry are tied to the internal store, not to the search flags.
        if (internalDataLakeEnabled) {
            // Multibinder contributes to a shared set, so this calculator is added alongside any
            // TrafficCounterCalculator entries other modules register.
            Multibinder<TrafficCounterCalculator> calculatorMultibinder = Multibinder.newSetBinder(binder(), TrafficCounterCalculator.class);
            calculatorMultibinder.addBinding().to(EnterpriseTrafficCounterCalculator.class);
            addTelemetryMetricProvider("Internal Data Lake Metrics", InternalDataLakeMetricsSupplier.class);
        }

        // The row list result types are registered whenever the output is on, whatever the search
        // flags; the matching backend bindings in DataLakeViewsModule are flag-gated.
        registerJacksonSubtype(IcebergRowsList.class);
        registerJacksonSubtype(ExternalDataLakeRowsList.class);

        addDataLakeJobs();

        // Add system jobs for data lake catalog sync
        addDataLakeCatalogSystemJobs();

        // Keyed by storage type; only ICEBERG gets an operation here, so the injected map has no
        // other entry unless another module adds one.
        final MapBinder<DataLakeStorageType, DataLakeRetrievalOperation> mapBinder = MapBinder.newMapBinder(binder(), DataLakeStorageType.class, DataLakeRetrievalOperation.class);
        mapBinder.addBinding(DataLakeStorageType.ICEBERG).to(IcebergRetrievalOperation.class);

        installDataLakeFactories();

        addJournalBindings();

        addFilteredMessageOutput("data-lake", DataLakeOutput.class);

        // setBinding overrides any default the declaring module set, so
        // DataLakeFilterCreationValidator becomes the validator whenever the output is enabled.
        OptionalBinder.newOptionalBinder(binder(), DestinationFilterCreationValidator.class).setBinding().to(DataLakeFilterCreationValidator.class);

        addStreamDeletionGuard(DataLakeStreamDeletionGuard.class);

        addMigrations();

        //TODO: Decide whether to make resources and services conditional or not.

        final Multibinder<DataLakeInfoProvider> dataLakeInfoProvidersBinder =
                Multibinder.newSetBinder(binder(), DataLakeInfoProvider.class);

        // Both binders are declared unconditionally so the injected set and map exist even when
        // the condition below is false; for example internal enabled with iceberg search off
        // yields an empty set and no INTERNAL entry from this module.
        final MapBinder<DataLakeType, DataLakeFieldsProvider> dataLakeFieldsProviderBinder=
                MapBinder.newMapBinder(binder(), DataLakeType.class, DataLakeFieldsProvider.class);

        // One class serves as both the info provider and the INTERNAL fields provider, and it is
        // registered only when the internal store and iceberg search are both on.
        if (internalDataLakeEnabled && icebergSearchEnabled) {
            dataLakeInfoProvidersBinder.addBinding().to(InternalDataLakeInfoProvider.class);
            dataLakeFieldsProviderBinder.addBinding(DataLakeType.INTERNAL).to(InternalDataLakeInfoProvider.class);
        }

        // Scopes.SINGLETON creates these lazily on first injection, while the asEagerSingleton
        // bindings below build their instances when the injector is created.
        bind(IcebergCatalogFactory.class).in(Scopes.SINGLETON);
        bind(DataLakeJournalWriter.class).in(Scopes.SINGLETON);

        bind(DataLakeService.class).in(Scopes.SINGLETON);
        // Interface-to-implementation bindings; callers inject the interface, and the
        // implementation exists from startup even if nothing asks for it yet.
        bind(DataLakeRetrievalService.class).to(DataLakeRetrievalServiceImpl.class).asEagerSingleton();
        bind(DataLakeEstimationService.class).to(DataLakeEstimationServiceImpl.class).asEagerSingleton();
        bind(DataLakeArchiveSelectionService.class).in(Scopes.SINGLETON);
        bind(DataLakeRetrievalResultService.class).to(DataLakeRetrievalResultServiceImpl.class).asEagerSingleton();


        // The assisted factory creates one StoreProgressInSearchJobStateQueryProgressListener per
        // create call, mixing caller arguments with injected dependencies.
        if (icebergSearchEnabled) {
            install(new FactoryModuleBuilder()
                    .implement(QueryProgressListener.class, StoreProgressInSearchJobStateQueryProgressListener.class)
                    .build(QueryProgressListenerFactory.class));
            // Consumers must inject DataLakeQueryService with this exact @Named value; this module
            // declares that binding and the estimation map below only when iceberg search is on.
            bind(DataLakeQueryService.class).annotatedWith(Names.named("DataLakeNativeIcebergTableScanQueryService")).to(DataLakeNativeIcebergTableScanQueryService.class).asEagerSingleton();

            MapBinder<DataLakeStorageType, DataLakeEstimationFunction> estimationFunctionMapBinder = MapBinder.newMapBinder(binder(), DataLakeStorageType.class, DataLakeEstimationFunction.class);
            // Only ICEBERG has an estimation function here.
            estimationFunctionMapBinder.addBinding(DataLakeStorageType.ICEBERG).to(InternalDataLakeEstimationFunction.class);
        }

        // Installed whatever the flags are; both flags are passed through for that module to
        // decide what to bind.
        install(new ExternalDataLakeModule(externalDataLakeSearchEnabled, enableTrino));

        // SearchJobService is replaced and the license validator registered only when at least one
        // search kind is on; with both flags off this module leaves SearchJobService untouched.
        if (icebergSearchEnabled || externalDataLakeSearchEnabled) {
            OptionalBinder.newOptionalBinder(binder(), SearchJobService.class).setBinding().to(DataLakeSearchJobService.class).in(Scopes.SINGLETON);

            registerSearchValidator(DataLakeLicenseCheckValidator.class);
        }

        // Unlike the search job service, the stream query explainer override applies whenever the
        // output is enabled.
        OptionalBinder.newOptionalBinder(binder(), StreamQueryExplainer.class).setBinding().to(DataLakeStreamQueryExplainer.class);

        if (internalDataLakeEnabled) {
            // Eager so the handler is instantiated at startup even though nothing may inject it.
            bind(FSBackendAccessValidationEventHandler.class).asEagerSingleton();
        }

        bind(DataLakeNotificationService.class).asEagerSingleton();

        // System job based catalog refresh
        bind(DataLakeCatalogRefresher.class).to(SystemJobCatalogRefresher.class).in(Scopes.SINGLETON);
        // Eager so the listener exists from injector creation; together with the refresher bound
        // above and the catalog system jobs registered earlier, it forms the catalog refresh path.
        bind(DataLakeCatalogRefreshEventListener.class).asEagerSingleton();

        addRestResources();

        // Added to the service set, so the runtime service is managed with the other registered
        // services.
        serviceBinder().addBinding().to(DataLakeRuntimeService.class).in(Scopes.SINGLETON);

        // Retention runs as a periodical whenever the output is enabled, independent of the search
        // flags.
        addPeriodical(DataLakeRetentionPeriodical.class);

        // A separate module so the search backend and type handler bindings use ViewsModule
        // helpers with just the two search flags.
        install(new DataLakeViewsModule(icebergSearchEnabled, externalDataLakeSearchEnabled));

        // Exactly one DataLakeBackendService implementation is bound, chosen by the deployment's
        // cloud setting; both choices are eager.
        if (configuration.isCloud()) {
            bind(DataLakeBackendService.class).to(DataLakeCloudBackendService.class).asEagerSingleton();
        }
        else {
            bind(DataLakeBackendService.class).to(DataLakeDBBackendService.class).asEagerSingleton();
        }
    }

    /**
     * Every class here is added only when the output is on, unlike the traffic documents migration
     * registered at the top of configure.
     */
    private void addMigrations() {
        // FIXME migrate to data lake
        addMigration(V20240715065605_DeleteInstantArchving.class);
        addMigration(V20240730080120_AddRuntimeDefaultValuesToDataLakeConfig.class);
        addMigration(V20240813151532_MigrateDWHRestoreJob.class);
        addMigration(V20250210101120_MigrateDwhUserToDataLakeUser.class);
        addMigration(V20250213172943_MigrateJobDefinitionTitlesAndDescriptions.class);
        addMigration(V20250314105000_AssignBackendToCluster.class);
        addMigration(V20250821150000_MoveDataLakeRetrievalResult.class);
        addMigration(V20250905110000_RenameDataWarehouseMongoCollections.class);
        addMigration(V20250911130000_UpdateDataWarehouseMigrationMarkers.class);
        addMigration(V20250912140000_UpdateDataWarehouseJobDefinitions.class);
        addMigration(V20250912150000_UpdateDataWarehouseOptimizeJobTrigger.class);
        addMigration(V20250929110000_UpdateRemainingDataWarehouseJobTrigger.class);
        addMigration(V20251021160000_UpdateDataLakeRetrievalJobTriggers.class);
        addMigration(V20251112120041_MigrateJournal.class);
        addMigration(V20251209091551_Remove_Last_Know_Stream_Title.class);
    }

    private void addRestResources() {
        // The query endpoint exists only with iceberg search on; the other resources, permissions
        // and audit event types are added whenever the output is enabled.
        if (icebergSearchEnabled) {
            addRestResource(DataLakeQueryResource.class);
        }
        addRestResource(DataLakeResource.class);
        addRestResource(DataLakeBackendResource.class);
        addRestResource(DataLakesInfoResource.class);
        addRestResource(DataLakeConfigResource.class);
        addRestResource(DataLakeRetrievalResultsResource.class);

        // Permissions and audit event types are registered together with the resources that use
        // them.
        addPermissions(DataLakeRestPermissions.class);
        addAuditEventTypes(DataLakeAuditEventTypes.class);
    }

    /**
     * Each FactoryModuleBuilder generates an implementation of the named Factory interface, whose
     * create methods combine caller arguments with injected dependencies.
     */
    private void installDataLakeFactories() {
        install(new FactoryModuleBuilder().build(DataLakeReader.Factory.class));
        install(new FactoryModuleBuilder().build(DataLakeJournalReader.Factory.class));
        install(new FactoryModuleBuilder().build(DataLakeHealthMonitor.Factory.class));
        install(new FactoryModuleBuilder().build(CustomFileIOMetricsContext.Factory.class));
    }

    private void addJournalBindings() {
        // Journal is bound only under @DataLakeJournal, so it does not clash with an unannotated
        // Journal binding elsewhere.
        bind(Journal.class)
                .annotatedWith(DataLakeJournal.class)
                .toProvider(DataLakeJournalProvider.class);

        // One shared instance with zero permits: every injection of the annotated Semaphore gets
        // the same object, and an acquire blocks until some holder calls release.
        bind(Semaphore.class)
                .annotatedWith(DataLakeJournalSignal.class)
                .toInstance(new Semaphore(0));

        // The same provider class also feeds the service set, in singleton scope, so what it
        // supplies is also registered as a managed service.
        serviceBinder().addBinding().toProvider(DataLakeJournalProvider.class).in(Scopes.SINGLETON);
    }

    /**
     * Each job is registered with its type name, implementation, factory, Config and Data classes;
     * these are the same Config and Data classes configure keeps as Jackson subtypes when the
     * output is off.
     */
    private void addDataLakeJobs() {
        addSchedulerJob(DataLakeRetrievalJob.TYPE_NAME,
                DataLakeRetrievalJob.class,
                DataLakeRetrievalJob.Factory.class,
                DataLakeRetrievalJob.Config.class,
                DataLakeRetrievalJob.Data.class);

        addSchedulerJob(DataLakeDeletionJob.TYPE_NAME,
                DataLakeDeletionJob.class,
                DataLakeDeletionJob.Factory.class,
                DataLakeDeletionJob.Config.class,
                DataLakeDeletionJob.Data.class);

        addSchedulerJob(DataLakeOptimizeJob.TYPE_NAME,
                DataLakeOptimizeJob.class,
                DataLakeOptimizeJob.Factory.class,
                DataLakeOptimizeJob.Config.class,
                DataLakeOptimizeJob.Data.class);
    }

    /**
     * System jobs are registered without a Data class, unlike the scheduler jobs above; these are
     * the catalog sync and refresh jobs used alongside SystemJobCatalogRefresher.
     */
    @SuppressWarnings("unchecked")
    private void addDataLakeCatalogSystemJobs() {
        addSystemSchedulerJob(DataLakeCatalogFullSyncJob.TYPE_NAME,
                DataLakeCatalogFullSyncJob.class,
                DataLakeCatalogFullSyncJob.Factory.class,
                DataLakeCatalogFullSyncJob.Config.class);

        addSystemSchedulerJob(DataLakeCatalogTableRefreshJob.TYPE_NAME,
                DataLakeCatalogTableRefreshJob.class,
                DataLakeCatalogTableRefreshJob.Factory.class,
                DataLakeCatalogTableRefreshJob.Config.class);

        addSystemSchedulerJob(DataLakeCatalogConfigRefreshJob.TYPE_NAME,
                DataLakeCatalogConfigRefreshJob.class,
                DataLakeCatalogConfigRefreshJob.Factory.class,
                DataLakeCatalogConfigRefreshJob.Config.class);
    }

    /**
     * Takes only the two search flags; the output switch is already true when configure installs
     * it.
     */
    private static class DataLakeViewsModule extends ViewsModule {
        private final boolean icebergSearchEnabled;
        private final boolean externalDataLakeSearchEnabled;

        public DataLakeViewsModule(boolean icebergSearchEnabled, boolean externalDataLakeSearchEnabled) {
            this.icebergSearchEnabled = icebergSearchEnabled;
            this.externalDataLakeSearchEnabled = externalDataLakeSearchEnabled;
        }

        @Override
        protected void configure() {
            // Query subtypes are registered under fixed names whatever the flags, so Jackson knows
            // both query types even when the matching backend binding below is absent.
            registerJacksonSubtype(IcebergBackendQuery.class, "data_lake_iceberg");
            registerJacksonSubtype(ExternalDataLakeBackendQuery.class, "data_lake_external_data_lake");
            registerJacksonSubtype(DataLakeSearchResult.class);

            if (icebergSearchEnabled) {
                // The key matches the Jackson subtype name given to IcebergBackendQuery above,
                // pairing each query type with its backend.
                queryBackendBinder()
                        .addBinding("data_lake_iceberg")
                        .to(IcebergBackend.class);
                // Handler key iceberg-rows; the InternalDataLakeMultipleMessagesRetrievalRequest
                // subtype is registered only alongside it.
                icebergSearchTypeHandlerBinder().addBinding("iceberg-rows").to(IcebergRowListHandler.class);
                registerJacksonSubtype(InternalDataLakeMultipleMessagesRetrievalRequest.class);
            }

            if (externalDataLakeSearchEnabled) {
                // Same pairing for the external backend: binder key and subtype name are both
                // data_lake_external_data_lake.
                queryBackendBinder()
                        .addBinding("data_lake_external_data_lake")
                        .to(ExternalDataLakeBackend.class);
                externalDataLakeSearchTypeHandlerBinder().addBinding("external-data-lake-rows").to(ExternalDataLakeRowListHandler.class);
                registerJacksonSubtype(ExternalDataLakeMultipleMessagesRetrievalRequest.class);
            }
        }

        /**
         * The anonymous TypeLiteral subclass captures the wildcard generic type lost to erasure;
         * repeated calls contribute to the same map, because Guice merges MapBinders with equal
         * key and value types.
         */
        private MapBinder<String, IcebergSearchTypeHandler<? extends SearchType>> icebergSearchTypeHandlerBinder() {
            return MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<IcebergSearchTypeHandler<? extends SearchType>>() {
            });
        }

        /**
         * Same pattern as the Iceberg helper, for a separate map whose value type is the external
         * handler interface.
         */
        private MapBinder<String, ExternalDataLakeSearchTypeHandler<? extends SearchType>> externalDataLakeSearchTypeHandlerBinder() {
            return MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<ExternalDataLakeSearchTypeHandler<? extends SearchType>>() {
            });
        }
    }
}
