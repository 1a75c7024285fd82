package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import java.util.List;

import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorException;

/**
 * The detection of one anomaly subtype for one event definition; the native anomaly processor
 * picks it by the subtype config's type.
 */
public interface NativeAnomalySubtypeProcessor {
    List<EventWithContext> createEvents(EventFactory eventFactory,
                                        NativeAnomalyEventProcessorParameters parameters,
                                        NativeAnomalyEventProcessorConfig config) throws EventProcessorException;

    interface Factory<T extends NativeAnomalySubtypeProcessor> {
        T create(EventDefinition eventDefinition);
    }
}
