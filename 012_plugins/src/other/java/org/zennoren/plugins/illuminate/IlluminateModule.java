/*
 * Guice module that wires the Illuminate plugin in through the registration helpers of
 * ProcessorFunctionsModule. It adds initializers, assisted-inject factories, eager singletons,
 * REST resources, permissions, audit event types, migrations, a lookup data adapter and cache,
 * override providers, pipeline and rule service bindings, an entity scope and a periodical. A
 * feature flag is read once in the constructor, and it alone decides whether the stream category
 * REST resource is added. The lookup helpers put each factory into a SystemEntity-annotated
 * MapBinder keyed by type name and register the configuration class under that same name. A
 * single-thread scheduled executor for the installer is provided under a named key.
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
import org.zennoren.plugins.illuminate.bundle.dao.DBBundleService;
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
import org.zennoren.plugins.illuminate.status.IlluminateStatusPeriodical;
import org.zennoren.plugins.lookup.service.MongoDBOverrideProvider;
import org.zennoren.plugins.pipelineprocessor.db.PaginatedPipelineService;
import org.zennoren.plugins.pipelineprocessor.db.PaginatedRuleService;
import org.zennoren.plugins.pipelineprocessor.db.PipelineService;
import org.zennoren.plugins.pipelineprocessor.db.RuleService;
import org.zennoren.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.indexer.IndexTemplateProvider;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.lookup.LookupCache;
import org.graylog2.plugin.lookup.LookupCacheConfiguration;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.system.SystemEntity;

public class IlluminateModule extends ProcessorFunctionsModule {

    public static final String ILLUMINATE_INSTALLER_EXECUTOR = "illuminate-installer";

    private static final String STREAM_CATEGORY_MANAGEMENT_FLAG = "stream_category_management";
    private final boolean streamCategoryManagementEnabled;

    @Inject
    public IlluminateModule(final FeatureFlags featureFlags) {
        // The flag is read only here, so configure() uses this stored value. A flag change after
        // construction does not change the bindings.
        this.streamCategoryManagementEnabled = featureFlags.isOn(STREAM_CATEGORY_MANAGEMENT_FLAG);
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // A single configuration bean instance is reported for this plugin.
        return Collections.singleton(new IlluminateConfiguration());
    }

    @Override
    protected void configure() {
        // These two classes are handed to addInitializer before any other binding is made.
        addInitializer(DevelopmentDirectoryObserverService.class);
        addInitializer(ProcessingConfigurationManager.class);

        // FactoryModuleBuilder generates implementations of these Factory interfaces. Their create
        // methods combine the caller's assisted arguments with injected dependencies.
        install(new FactoryModuleBuilder().build(IlluminatePipelineInterpreterState.Factory.class));
        install(new FactoryModuleBuilder().build(InstallTask.Factory.class));

        addMessageProcessor(IlluminateMessageProcessor.class, IlluminateMessageProcessor.Descriptor.class);

        // asEagerSingleton builds one instance of each class when the injector is created rather
        // than on first use. Constructor work in these classes therefore runs at startup.
        bind(DevelopmentConfigDirectoryLoader.class).asEagerSingleton();
        bind(DevelopmentConfigDirectoryManager.class).asEagerSingleton();
        bind(DevelopmentFileChangeListener.class).asEagerSingleton();

        bind(IlluminateFunctionRegistryFactory.class).asEagerSingleton();

        bind(BundleManagementService.class).asEagerSingleton();
        // This binding sets no scope, so whether DBBundleService is shared depends on the
        // annotations of that class.
        bind(BundleService.class).to(DBBundleService.class);

        // The direct interface binding and the "mongo" map entry below both resolve to
        // MongoDBOverrideProvider.
        bind(IlluminateOverrideProvider.class).to(MongoDBOverrideProvider.class);

        bind(IlluminateInstallerService.class).asEagerSingleton();
        bind(ProcessingRestartService.class).asEagerSingleton();

        // Map entries from every module contribute to one map, so another module adding
        // "illuminate_content" would make injector creation fail, because duplicates are not
        // permitted here.
        MapBinder.newMapBinder(binder(), String.class, IndexTemplateProvider.class)
                .addBinding("illuminate_content").to(IlluminateIndexTemplateProvider.class);

        addRestResource(IlluminateSimulatorResource.class);
        // BundleManagementRestPermissions is registered through addPermissions just below.
        addRestResource(BundleManagementResource.class);
        addRestResource(CSVFileDataAdapterOverrideResource.class);
        addRestResource(IlluminateRestartResource.class);

        addPermissions(BundleManagementRestPermissions.class);

        // self-register new audit event type
        addAuditEventTypes(IlluminateBundleManagementAuditEventTypes.class);
        addAuditEventTypes(DataAdapterOverrideAuditEventTypes.class);

        addMigration(V20211129190000_FixIlluminateIndexRegularField.class);
        addMigration(V20220727090000_CreateLookupEntityMappings.class);
        addMigration(V20230816142400_RemapIlluminateCsvDataAdapters.class);
        addMigration(V20240205130000_FixIlluminateRegularIndexFromDefaults.class);
        // Each migration class is handed to addMigration. The cache conversion migration is added
        // further down, after the cache type.
        addMigration(V20240725130000_SetLookupEntityIlluminateIds.class);

        // Register the Illuminate data adapter
        installInternalLookupDataAdapter("illuminate_csv",
                IlluminateCSVFileDataAdapter.class,
                IlluminateCSVFileDataAdapter.Factory.class,
                IlluminateCSVFileDataAdapter.Config.class);
        // Register the illuminate lookup cache
        installInternalLookupCache("illuminate_cache",
                IlluminateLookupCache.class,
                IlluminateLookupCache.Factory.class,
                IlluminateLookupCache.Config.class);

        addMigration(V20250123182500_ConvertIlluminateCaches.class);

        // Uses the same map helper as the override provider binder below, so the "mongo" key is
        // the lookup name for this provider.
        illuminateLookupOverrideProviderBinder().addBinding("mongo").to(MongoDBOverrideProvider.class);

        // Use an OptionalBinder to override the default PipelineService implementations
        OptionalBinder.newOptionalBinder(binder(), PipelineService.class).setBinding().toProvider(PipelineServiceProvider.class);
        // setBinding on an OptionalBinder overrides any setDefault for the same type from another
        // module. Without toProvider, injection would fall back to that default or to an absent
        // Optional.
        OptionalBinder.newOptionalBinder(binder(), RuleService.class).setBinding().toProvider(RuleServiceProvider.class);

        // The paginated pipeline and rule services follow the same override pattern, each with its
        // own provider class.
        OptionalBinder.newOptionalBinder(binder(), PaginatedPipelineService.class).setBinding().toProvider(PaginatedPipelineServiceProvider.class);
        OptionalBinder.newOptionalBinder(binder(), PaginatedRuleService.class).setBinding().toProvider(PaginatedRuleServiceProvider.class);

        // IlluminateEntityScope is handed to addEntityScope.
        addEntityScope(IlluminateEntityScope.class);

        // IlluminateStatusPeriodical is handed to addPeriodical.
        addPeriodical(IlluminateStatusPeriodical.class);

        if (streamCategoryManagementEnabled) {
            // The resource is only registered when the flag was on at construction. With the flag
            // off, the resource is never bound at all.
            addRestResource(StreamCategoryResource.class);
        }
    }

    /**
     * Guice returns a binder for the same map each time it is called with these key, value and
     * annotation types, so repeated calls add entries to one map. The SystemEntity annotation
     * keeps this map apart from an unannotated map with the same key and value types.
     */
    protected MapBinder<String, LookupDataAdapter.Factory2> illuminateLookupDataAdapterBinder() {
        return MapBinder.newMapBinder(binder(), String.class, LookupDataAdapter.Factory2.class, SystemEntity.class);
    }

    protected MapBinder<String, IlluminateOverrideProvider> illuminateLookupOverrideProviderBinder() {
        // Every call contributes to the same String-keyed map of override providers, injectable as
        // Map<String, IlluminateOverrideProvider>.
        return MapBinder.newMapBinder(binder(), String.class, IlluminateOverrideProvider.class);
    }

    /**
     * The name acts as both the map key and the Jackson subtype name. For "illuminate_csv", the
     * factory is found under that key, and configuration with that type id maps to
     * IlluminateCSVFileDataAdapter.Config.
     */
    protected void installInternalLookupDataAdapter(String name,
                                                    Class<? extends LookupDataAdapter> lookupDataAdapterClass,
                                                    Class<? extends LookupDataAdapter.Factory2> lookupDataAdapterFactory2Class,
                                                    Class<? extends LookupDataAdapterConfiguration> lookupDataAdapterConfigurationClass) {
        // implement tells the generated factory to construct lookupDataAdapterClass wherever the
        // factory interface returns LookupDataAdapter.
        final FactoryModuleBuilder builderLookupDataAdapter = new FactoryModuleBuilder()
                .implement(LookupDataAdapter.class, lookupDataAdapterClass);
        install(builderLookupDataAdapter.build(lookupDataAdapterFactory2Class));
        // The entry points at the factory built on the line above, so both steps must use the same
        // factory class.
        illuminateLookupDataAdapterBinder().addBinding(name).to(lookupDataAdapterFactory2Class);
        registerJacksonSubtype(lookupDataAdapterConfigurationClass, name);
    }

    /**
     * Same single-map behaviour as the data adapter binder, but for LookupCache.Factory entries
     * under SystemEntity.
     */
    protected MapBinder<String, LookupCache.Factory> illuminateLookupCacheBinder() {
        return MapBinder.newMapBinder(binder(), String.class, LookupCache.Factory.class, SystemEntity.class);
    }

    /**
     * Mirrors installInternalLookupDataAdapter for caches. It builds the factory, adds it under
     * the name, and registers the configuration class under the same name.
     */
    protected void installInternalLookupCache(String name,
                                              Class<? extends LookupCache> lookupCacheClass,
                                              Class<? extends LookupCache.Factory> lookupCacheFactoryClass,
                                              Class<? extends LookupCacheConfiguration> lookupCacheConfigurationClass) {

        final FactoryModuleBuilder builderLookupCache = new FactoryModuleBuilder()
                .implement(LookupCache.class, lookupCacheClass);

        // The factory's LookupCache return type resolves to lookupCacheClass through the implement
        // call above.
        install(builderLookupCache.build(lookupCacheFactoryClass));
        illuminateLookupCacheBinder().addBinding(name).to(lookupCacheFactoryClass);
        registerJacksonSubtype(lookupCacheConfigurationClass, name);
    }

    @Provides
    @Named(ILLUMINATE_INSTALLER_EXECUTOR)
    protected ScheduledExecutorService illuminateInstallerExecService() {
        // The method has no scope annotation, so each injection of the named executor calls it
        // again and receives a new executor. Threads are named illuminate-installer-0,
        // illuminate-installer-1 and so on, in creation order.
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("illuminate-installer-%d").build());
    }
}
