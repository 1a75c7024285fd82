/*
 * Runs native anomaly detection by delegating to a subtype processor selected by the subtype type
 * in the definition's config. The constructor looks up the matching factory in an injected map and
 * creates the subtype processor once per instance. createEvents casts the parameters and forwards
 * them, together with the config, to that processor, then hands the resulting list to the
 * consumer. The static helpers fieldValue and round are shared with subtype processors for
 * building string fields and two-decimal values.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.fields.FieldValue;
import org.zennoren.events.fields.FieldValueType;
import org.zennoren.events.processor.EventConsumer;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessor;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.EventProcessorParameters;
import org.graylog2.plugin.MessageSummary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class NativeAnomalyEventProcessor implements EventProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(NativeAnomalyEventProcessor.class);

    public static final String ANOMALY_GRADE = "anomaly_grade";
    public static final String ANOMALY_SCORE = "anomaly_score";
    static final String CATEGORY_FIELD_NAME = "category_field";
    static final String CATEGORY_FIELD_VALUE = "category_field_value";

    private final EventDefinition eventDefinition;
    private final NativeAnomalyEventProcessorConfig config;
    private final NativeAnomalySubtypeProcessor subtypeProcessor;

    /**
     * An unknown subtype type fails construction with an IllegalArgumentException, so a
     * misconfigured definition never reaches a run. The config cast assumes a
     * NativeAnomalyEventProcessorConfig.
     */
    @Inject
    public NativeAnomalyEventProcessor(@Assisted EventDefinition eventDefinition,
                                       Map<String, NativeAnomalySubtypeProcessor.Factory<?>> subtypeProcessorFactories) {
        this.eventDefinition = eventDefinition;
        this.config = (NativeAnomalyEventProcessorConfig) eventDefinition.config();

        String subtypeType = config.subtypeConfig().type();
        NativeAnomalySubtypeProcessor.Factory<?> factory = subtypeProcessorFactories.get(subtypeType);
        if (factory == null) {
            throw new IllegalArgumentException(f("Unknown anomaly subtype: %s", subtypeType));
        }
        this.subtypeProcessor = factory.create(eventDefinition);
    }

    @Override
    public void createEvents(EventFactory eventFactory, EventProcessorParameters parameters, EventConsumer<List<EventWithContext>> eventsConsumer) throws EventProcessorException {
        LOG.trace("Create events for eventDefinition: {}", eventDefinition);

        // The cast assumes the scheduler supplies anomaly-specific parameters; any other type
        // fails with a ClassCastException.
        NativeAnomalyEventProcessorParameters anomalyParameters = (NativeAnomalyEventProcessorParameters) parameters;
        List<EventWithContext> eventsWithContext = this.subtypeProcessor.createEvents(eventFactory, anomalyParameters, config);
        // The list is passed on even when it is empty.
        eventsConsumer.accept(eventsWithContext);
    }

    @Override
    public void sourceMessagesForEvent(Event event, Consumer<List<MessageSummary>> messageConsumer, long limit) {
        // No source messages are provided for these detectors.
    }

    static FieldValue fieldValue(String value) {
        return FieldValue.builder().dataType(FieldValueType.STRING).value(value).build();
    }

    /**
     * Going through Double.toString rounds the shortest decimal form: 2.675 becomes 2.68, whereas
     * new BigDecimal(2.675) would expand to 2.67499… and round to 2.67.
     */
    public static double round(double value) {
        return new BigDecimal(Double.toString(value)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public interface Factory extends EventProcessor.Factory<NativeAnomalyEventProcessor> {
        @Override
        NativeAnomalyEventProcessor create(EventDefinition eventDefinition);
    }

}
