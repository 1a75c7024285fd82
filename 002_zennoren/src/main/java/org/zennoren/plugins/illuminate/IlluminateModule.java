/*
 * Wires the plugin into the server through Guice: services that run at startup, assisted-inject
 * factories, a message processor, REST resources, permissions, audit event types, migrations,
 * internal lookup adapters and caches, override providers, pipeline and rule services, an entity
 * scope and a periodical. All registration happens in configure(), which calls the protected
 * helpers below. Those helpers add entries to keyed MapBinders. They also register each lookup
 * config class as a Jackson subtype under the same name as its factory, so a stored configuration
 * of that type maps to both its class and its factory. A provider method supplies a named
 * single-thread scheduled executor for the installer.
 */
package org.zennoren.plugins.illuminate;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.OptionalBinder;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.plugins.illuminate.audit.DataAdapterOverrideAuditEventTypes;
import org.zennoren.plugins.illuminate.audit.IlluminateBundleManagementAuditEventTypes;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.DBBundleService;
import org.zennoren.plugins.illuminate.bundle.dao.MongoBundleDao;
import org.zennoren.plugins.illuminate.development.DevelopmentConfigDirectoryLoader;
import org.zennoren.plugins.illuminate.development.DevelopmentConfigDirectoryManager;
import org.zennoren.plugins.illuminate.development.DevelopmentDirectoryObserverService;
import org.zennoren.plugins.illuminate.development.DevelopmentFileChangeListener;
import org.zennoren.plugins.illuminate.development.PaginatedPipelineServiceProvider;
import org.zennoren.plugins.illuminate.development.PaginatedRuleServiceProvider;
import org.zennoren.plugins.illuminate.development.PipelineServiceProvider;
import org.zennoren.plugins.illuminate.development.RuleServiceProvider;
import org.zennoren.plugins.illuminate.installation.IlluminateIndexTemplateProvider;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallerService;
import org.zennoren.plugins.illuminate.installation.status.InstallTask;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateOverrideProvider;
import org.zennoren.plugins.illuminate.lookup.caches.IlluminateLookupCache;
import org.zennoren.plugins.illuminate.migrations.V20211129190000_FixIlluminateIndexRegularField;
import org.zennoren.plugins.illuminate.migrations.V20220727090000_CreateLookupEntityMappings;
import org.zennoren.plugins.illuminate.migrations.V20230816142400_RemapIlluminateCsvDataAdapters;
import org.zennoren.plugins.illuminate.migrations.V20240205130000_FixIlluminateRegularIndexFromDefaults;
import org.zennoren.plugins.illuminate.migrations.V20240725130000_SetLookupEntityIlluminateIds;
import org.zennoren.plugins.illuminate.migrations.V20250123182500_ConvertIlluminateCaches;
import org.zennoren.plugins.illuminate.migrations.V20250520124700_FixSigmaRuleSharing;
import org.zennoren.plugins.illuminate.migrations.V20250916184800_AddIlluminateEntitySources;
import org.zennoren.plugins.illuminate.migrations.V20251218150000_AddIlluminateSpotlightOwners;
import org.zennoren.plugins.illuminate.processing.IlluminateFunctionRegistryFactory;
import org.zennoren.plugins.illuminate.processing.IlluminateMessageProcessor;
import org.zennoren.plugins.illuminate.processing.IlluminatePipelineInterpreterState;
import org.zennoren.plugins.illuminate.processing.state.ProcessingConfigurationManager;
import org.zennoren.plugins.illuminate.processing.state.ProcessingRestartService;
import org.zennoren.plugins.illuminate.rest.BundleManagementResource;
import org.zennoren.plugins.illuminate.rest.BundleManagementRestPermissions;
import org.zennoren.plugins.illuminate.rest.CSVFileDataAdapterOverrideResource;
import org.zennoren.plugins.illuminate.rest.IlluminateRestartResource;
import org.zennoren.plugins.illuminate.rest.IlluminateSimulatorResource;
import org.zennoren.plugins.illuminate.rest.StreamCategoryResource;
import org.zennoren.plugins.illuminate.sharing.rest.IlluminateEntitySharesResource;
import org.zennoren.plugins.illuminate.status.IlluminateStatusPeriodical;
import org.zennoren.plugins.lookup.service.MongoDBOverrideProvider;
import org.zennoren.plugins.pipelineprocessor.db.PaginatedPipelineService;
import org.zennoren.plugins.pipelineprocessor.db.PaginatedRuleService;
import org.zennoren.plugins.pipelineprocessor.db.PipelineService;
import org.zennoren.plugins.pipelineprocessor.db.RuleService;
import org.zennoren.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.graylog2.indexer.template.IndexTemplateProvider;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.lookup.LookupCache;
import org.graylog2.plugin.lookup.LookupCacheConfiguration;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.system.SystemEntity;

/**
 * Extends ProcessorFunctionsModule so configure() can use the inherited registration helpers such
 * as addRestResource, addMigration and registerJacksonSubtype.
 */
public class IlluminateModule extends ProcessorFunctionsModule {

    public static final String ILLUMINATE_INSTALLER_EXECUTOR = "illuminate-installer";

    @Inject
    public IlluminateModule() {
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Returns a new configuration bean on every call, in a one-element immutable set.
        return Collections.singleton(new IlluminateConfiguration());
    }

    @Override
    protected void configure() {
        addInitializer(DevelopmentDirectoryObserverService.class);
        addInitializer(ProcessingConfigurationManager.class);

        // With no implement() call, each factory method builds the type it declares as its return
        // type, mixing assisted arguments with injected ones.
        install(new FactoryModuleBuilder().build(IlluminatePipelineInterpreterState.Factory.class));
        install(new FactoryModuleBuilder().build(InstallTask.Factory.class));

        // The processor is registered together with its descriptor class.
        addMessageProcessor(IlluminateMessageProcessor.class, IlluminateMessageProcessor.Descriptor.class);

        // Eager singletons are built when the injector is created, even if nothing injects them,
        // so their constructors run at startup and any failure there stops injector creation.
        bind(DevelopmentConfigDirectoryLoader.class).asEagerSingleton();
        bind(DevelopmentConfigDirectoryManager.class).asEagerSingleton();
        bind(DevelopmentFileChangeListener.class).asEagerSingleton();
        bind(IlluminateFunctionRegistryFactory.class).asEagerSingleton();
        bind(BundleManagementService.class).asEagerSingleton();
        // These bindings have no scope, so each injection gets a new instance unless the
        // implementation class declares a scope itself.
        bind(BundleService.class).to(DBBundleService.class);
        bind(BundleDao.class).to(MongoBundleDao.class);
        // This direct binding serves code that injects IlluminateOverrideProvider itself. The same
        // class is also placed in the keyed override-provider map under "mongo" further down.
        bind(IlluminateOverrideProvider.class).to(MongoDBOverrideProvider.class);
        bind(IlluminateInstallerService.class).asEagerSingleton();
        bind(ProcessingRestartService.class).asEagerSingleton();

        // Adds to a map of template providers that other modules can also add to; two bindings
        // under the same key make injector creation fail, because MapBinder rejects duplicate keys
        // by default.
        MapBinder.newMapBinder(binder(), String.class, IndexTemplateProvider.class)
                .addBinding("illuminate_content").to(IlluminateIndexTemplateProvider.class);

        addRestResource(IlluminateSimulatorResource.class);
        addRestResource(BundleManagementResource.class);
        addRestResource(CSVFileDataAdapterOverrideResource.class);
        addRestResource(IlluminateRestartResource.class);
        addRestResource(IlluminateEntitySharesResource.class);


        addPermissions(BundleManagementRestPermissions.class);

        // Both classes supply sets of event-type strings: one of them has six types and the other
        // has one.
        addAuditEventTypes(IlluminateBundleManagementAuditEventTypes.class);
        addAuditEventTypes(DataAdapterOverrideAuditEventTypes.class);

        // Seven migrations are registered here; two more are registered after the internal lookup
        // cache is installed.
        addMigration(V20211129190000_FixIlluminateIndexRegularField.class);
        addMigration(V20220727090000_CreateLookupEntityMappings.class);
        addMigration(V20230816142400_RemapIlluminateCsvDataAdapters.class);
        addMigration(V20240205130000_FixIlluminateRegularIndexFromDefaults.class);
        addMigration(V20240725130000_SetLookupEntityIlluminateIds.class);
        addMigration(V20250520124700_FixSigmaRuleSharing.class);
        addMigration(V20250916184800_AddIlluminateEntitySources.class);

        // "illuminate_csv" is used both as the key in the SystemEntity adapter-factory map and as
        // the Jackson subtype name of the Config class. The two must stay equal, or a stored
        // config would not resolve to this factory.
        installInternalLookupDataAdapter("illuminate_csv",
                                         IlluminateCSVFileDataAdapter.class,
                                         IlluminateCSVFileDataAdapter.Factory.class,
                                         IlluminateCSVFileDataAdapter.Config.class);
        // Registers the cache the same way as the adapter above, under "illuminate_cache".
        installInternalLookupCache("illuminate_cache",
                                              IlluminateLookupCache.class,
                                              IlluminateLookupCache.Factory.class,
                                              IlluminateLookupCache.Config.class);

        // Registered after the "illuminate_cache" cache is installed.
        addMigration(V20250123182500_ConvertIlluminateCaches.class);
        addMigration(V20251218150000_AddIlluminateSpotlightOwners.class);

        // Add default Mongo override provider
        illuminateLookupOverrideProviderBinder()
                .addBinding("mongo")
                .to(MongoDBOverrideProvider.class);

        // setBinding overrides any setDefault made for the same type elsewhere. Each provider
        // class builds the instance when it is requested, not here.
        OptionalBinder.newOptionalBinder(binder(), PipelineService.class).setBinding().toProvider(PipelineServiceProvider.class);
        OptionalBinder.newOptionalBinder(binder(), RuleService.class).setBinding().toProvider(RuleServiceProvider.class);
        OptionalBinder.newOptionalBinder(binder(), PaginatedPipelineService.class).setBinding().toProvider(PaginatedPipelineServiceProvider.class);
        OptionalBinder.newOptionalBinder(binder(), PaginatedRuleService.class).setBinding().toProvider(PaginatedRuleServiceProvider.class);

        addEntityScope(IlluminateEntityScope.class);

        // status stats periodical
        addPeriodical(IlluminateStatusPeriodical.class);
        // Added after the periodical, apart from the other REST resources; registration is the
        // same wherever it appears in configure().
        addRestResource(StreamCategoryResource.class);
    }

    /**
     * The SystemEntity annotation makes this a separate map from any unannotated map of adapter
     * factories. Each call returns a binder for the same map, so repeated calls add entries and do
     * not replace it.
     */
    protected MapBinder<String, LookupDataAdapter.Factory2> illuminateLookupDataAdapterBinder() {
        return MapBinder.newMapBinder(binder(), String.class, LookupDataAdapter.Factory2.class, SystemEntity.class);
    }

    /**
     * An unannotated map from provider name to override provider; configure() adds the "mongo"
     * entry.
     */
    protected MapBinder<String, IlluminateOverrideProvider> illuminateLookupOverrideProviderBinder() {
        return MapBinder.newMapBinder(binder(),
                                      String.class,
                                      IlluminateOverrideProvider.class);
    }

    /**
     * Takes three steps under one name. It builds an assisted-inject factory that returns
     * dataAdaperClass when asked for a LookupDataAdapter. It adds that factory to the SystemEntity
     * map. It registers the config class as a Jackson subtype.
     */
    protected void installInternalLookupDataAdapter(String name,
                                                    Class<? extends LookupDataAdapter> dataAdaperClass,
                                                    Class<? extends LookupDataAdapter.Factory2> dataAdapterFactoryClass,
                                                    Class<? extends LookupDataAdapterConfiguration> dataAdapterConfigurationClass) {
        install(new FactoryModuleBuilder().implement(LookupDataAdapter.class, dataAdaperClass)
                                          .build(dataAdapterFactoryClass));
        illuminateLookupDataAdapterBinder().addBinding(name).to(dataAdapterFactoryClass);
        registerJacksonSubtype(dataAdapterConfigurationClass, name);
    }

    /**
     * A SystemEntity-annotated map from cache name to cache factory, kept separate from any
     * unannotated cache map.
     */
    protected MapBinder<String, LookupCache.Factory> illuminateLookupCacheBinder() {
        return MapBinder.newMapBinder(binder(), String.class, LookupCache.Factory.class, SystemEntity.class);
    }

    /**
     * Works like installInternalLookupDataAdapter, but for caches: it binds cacheClass behind the
     * factory, then adds the map entry and the config subtype under the same name.
     */
    protected void installInternalLookupCache(String name,
                                              Class<? extends LookupCache> cacheClass,
                                              Class<? extends LookupCache.Factory> cacheFactoryClass,
                                              Class<? extends LookupCacheConfiguration> cacheConfigurationClass) {
        install(new FactoryModuleBuilder().implement(LookupCache.class, cacheClass)
                                          .build(cacheFactoryClass));
        illuminateLookupCacheBinder().addBinding(name).to(cacheFactoryClass);
        registerJacksonSubtype(cacheConfigurationClass, name);
    }

    /**
     * No scope annotation, so each injection of the named executor gets its own newly built
     * executor.
     */
    @Provides
    @Named(ILLUMINATE_INSTALLER_EXECUTOR)
    protected ScheduledExecutorService illuminateInstallerExecService() {
        // The name format appends the thread-factory counter to the prefix, giving
        // illuminate-installer-0, then -1 if the executor replaces a thread that died.
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setNameFormat(ILLUMINATE_INSTALLER_EXECUTOR + "-%d")
                .build());
    }
}
