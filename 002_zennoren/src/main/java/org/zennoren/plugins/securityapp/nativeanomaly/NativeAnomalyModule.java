/*
 * Guice wiring for the native anomaly event processor. It registers the processor, its factory,
 * config and parameter types under the config's type name. It then binds one factory per subtype
 * into a map keyed by each subtype config's name, and installs an assisted-inject factory for the
 * metrics object. Looking up a subtype name in that map yields the factory that builds the
 * matching subtype processor.
 */
package org.zennoren.plugins.securityapp.nativeanomaly;

import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.ImpossibleTravelSubtypeProcessor;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.LogVolumeSubtypeProcessor;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessor;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorParameters;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyMetrics;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalySubtypeProcessor;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.ThresholdedRcfSubtypeProcessor;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.ImpossibleTravelConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.LogVolumeConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.ThresholdedRcfConfig;

/**
 * The native anomaly event processor and its subtype processors (thresholded RCF, log volume,
 * impossible travel), keyed by the type of the subtype config.
 */
public class NativeAnomalyModule extends PluginModule {
    @Override
    protected void configure() {
        addEventProcessor(NativeAnomalyEventProcessorConfig.TYPE_NAME,
                NativeAnomalyEventProcessor.class,
                NativeAnomalyEventProcessor.Factory.class,
                NativeAnomalyEventProcessorConfig.class,
                NativeAnomalyEventProcessorParameters.class);

        // Each call adds one entry to the same map; Guice's MapBinder rejects duplicate keys by
        // default, so two subtypes with the same name would fail at injector creation.
        addSubtypeProcessor(ThresholdedRcfConfig.NAME, ThresholdedRcfSubtypeProcessor.Factory.class);
        addSubtypeProcessor(LogVolumeConfig.NAME, LogVolumeSubtypeProcessor.Factory.class);
        addSubtypeProcessor(ImpossibleTravelConfig.NAME, ImpossibleTravelSubtypeProcessor.Factory.class);

        install(new FactoryModuleBuilder().build(NativeAnomalyMetrics.Factory.class));
    }

    private void addSubtypeProcessor(String type, Class<? extends NativeAnomalySubtypeProcessor.Factory<?>> factoryClass) {
        // FactoryModuleBuilder supplies the implementation of the factory interface, and the map
        // entry below points to that binding; without it the map entry would have nothing to
        // inject.
        install(new FactoryModuleBuilder().build(factoryClass));
        // The TypeLiterals keep the wildcard generic type, so all subtypes share one Map<String,
        // Factory<?>> binding.
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<NativeAnomalySubtypeProcessor.Factory<?>>() {})
                .addBinding(type).to(factoryClass);
    }
}
