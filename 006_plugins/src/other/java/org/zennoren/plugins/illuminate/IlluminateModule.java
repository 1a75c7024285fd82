/*
 * Guice module that wires up the Illuminate plugin: startup services, a message processor with its
 * pipeline function, bundle storage and management, REST resources, permissions, audit event
 * types, a migration and an index template provider. Lookup data adapters for internal use are
 * registered through installInternalLookupDataAdapter, which binds each factory in a
 * qualifier-keyed map and registers its config type for Jackson. getConfigBeans exposes a single
 * IlluminateConfiguration so that its settings are available as named values, such as the ones
 * BundleManagementService injects.
 */
package org.zennoren.plugins.illuminate;

import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.illuminate.audit.DataAdapterOverrideAuditEventTypes;
import org.zennoren.plugins.illuminate.audit.IlluminateBundleManagementAuditEventTypes;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.MongoBundleDao;
import org.zennoren.plugins.illuminate.development.DevelopmentConfigDirectoryLoader;
import org.zennoren.plugins.illuminate.development.DevelopmentDirectoryObserverService;
import org.zennoren.plugins.illuminate.development.DevelopmentFileChangeListener;
import org.zennoren.plugins.illuminate.installation.IlluminateIndexTemplateProvider;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateOverrideProvider;
import org.zennoren.plugins.illuminate.migrations.V20211129190000_FixIlluminateIndexRegularField;
import org.zennoren.plugins.illuminate.processing.IlluminateFunctionRegistryFactory;
import org.zennoren.plugins.illuminate.processing.IlluminateMessageProcessor;
import org.zennoren.plugins.illuminate.processing.IlluminatePipelineInterpreterState;
import org.zennoren.plugins.illuminate.processing.functions.RouteToPipelineGroup;
import org.zennoren.plugins.illuminate.processing.state.ProcessingConfigurationManager;
import org.zennoren.plugins.illuminate.rest.BundleManagementResource;
import org.zennoren.plugins.illuminate.rest.BundleManagementRestPermissions;
import org.zennoren.plugins.illuminate.rest.CSVFileDataAdapterOverrideResource;
import org.zennoren.plugins.illuminate.rest.IlluminateSimulatorResource;
import org.zennoren.plugins.lookup.service.MongoDBOverrideProvider;
import org.zennoren.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.graylog2.indexer.IndexTemplateProvider;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;

public class IlluminateModule extends ProcessorFunctionsModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.singleton(new IlluminateConfiguration());
    }

    @Override
    protected void configure() {
        // Both services are registered as initializers, so they run as part of server startup.
        addInitializer(DevelopmentDirectoryObserverService.class);
        addInitializer(ProcessingConfigurationManager.class);
        // Assisted-inject factory: Guice generates the Factory implementation, so callers pass
        // runtime arguments while the other dependencies are injected.
        install(new FactoryModuleBuilder().build(IlluminatePipelineInterpreterState.Factory.class));
        // The descriptor class is registered together with the processor it describes.
        addMessageProcessor(IlluminateMessageProcessor.class, IlluminateMessageProcessor.Descriptor.class);
        // The string is the name under which pipeline rules call this function.
        addMessageProcessorFunction("route_to_pipeline_group", RouteToPipelineGroup.class);
        // Eager singletons are built when the injector is created rather than on first use, so
        // their constructors run at startup.
        bind(DevelopmentConfigDirectoryLoader.class).asEagerSingleton();
        bind(DevelopmentFileChangeListener.class).asEagerSingleton();
        bind(IlluminateFunctionRegistryFactory.class).asEagerSingleton();
        bind(BundleManagementService.class).asEagerSingleton();
        // Every injection of BundleDao receives the MongoDB-backed implementation.
        bind(BundleDao.class).to(MongoBundleDao.class);

        // index template provider
        MapBinder.newMapBinder(binder(), String.class, IndexTemplateProvider.class)
                .addBinding("illuminate_content").to(IlluminateIndexTemplateProvider.class);

        // REST endpoints for the simulator, for bundle management and for overrides of the CSV
        // data adapter.
        addRestResource(IlluminateSimulatorResource.class);
        addRestResource(BundleManagementResource.class);
        addRestResource(CSVFileDataAdapterOverrideResource.class);
        addPermissions(BundleManagementRestPermissions.class);
        addAuditEventTypes(IlluminateBundleManagementAuditEventTypes.class);
        addAuditEventTypes(DataAdapterOverrideAuditEventTypes.class);
        // Registers a migration that belongs to this plugin.
        addMigration(V20211129190000_FixIlluminateIndexRegularField.class);

        // The name "illuminate_csv" is both the key in the internal adapter map and the Jackson
        // type id of the config class.
        installInternalLookupDataAdapter("illuminate_csv", IlluminateCSVFileDataAdapter.class,
                IlluminateCSVFileDataAdapter.Factory.class, IlluminateCSVFileDataAdapter.Config.class);

        // Override providers are looked up by key; "mongo" selects the MongoDB-backed provider.
        illuminateLookupOverrideProviderBinder().addBinding("mongo").to(MongoDBOverrideProvider.class);
    }

    // Internal lookup data adapters ----------------------------------------------------------------------------------------------

    protected MapBinder<String, LookupDataAdapter.Factory2> illuminateLookupDataAdapterBinder() {
        // Because of the IlluminateInternal qualifier, this map is separate from any unqualified
        // Map<String, LookupDataAdapter.Factory2> binding. Guice merges every call on the same key
        // and value types into one map, so calling this helper repeatedly is fine.
        return MapBinder.newMapBinder(binder(), String.class, LookupDataAdapter.Factory2.class, IlluminateInternal.class);
    }

    protected MapBinder<String, IlluminateOverrideProvider> illuminateLookupOverrideProviderBinder() {
        // This map is unqualified, and repeated calls add entries to the same map.
        return MapBinder.newMapBinder(binder(), String.class, IlluminateOverrideProvider.class);
    }

    protected void installInternalLookupDataAdapter(String name, Class<? extends LookupDataAdapter> adapterClass, Class<? extends LookupDataAdapter.Factory2> factoryClass, Class<? extends LookupDataAdapterConfiguration> configClass) {
        // Builds an assisted factory whose LookupDataAdapter return type is implemented by
        // adapterClass.
        install(new FactoryModuleBuilder().implement(LookupDataAdapter.class, adapterClass).build(factoryClass));
        // Internal adapters are bound under the IlluminateInternal qualifier.
        illuminateLookupDataAdapterBinder().addBinding(name).to(factoryClass);
        // Lets Jackson deserialize configClass when the config's type id equals name.
        registerJacksonSubtype(configClass, name);
    }
}
