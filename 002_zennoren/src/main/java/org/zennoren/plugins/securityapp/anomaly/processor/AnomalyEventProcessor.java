/*
 * Runs an anomaly event definition. It first checks the Security license and looks up the detector
 * configuration by the definition's detector id. It then scrolls through the anomaly messages of
 * the run's time range and turns each one into an event. The event definition fixes the config at
 * construction, while each createEvents call brings its own parameters. All events of a run are
 * gathered into one list and handed to the consumer in a single call.
 */
package org.zennoren.plugins.securityapp.anomaly.processor;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageSummary;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.fields.FieldValue;
import org.zennoren.events.processor.EventConsumer;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessor;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.EventProcessorParameters;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.events.search.MoreSearch;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Turns the anomalies that a detector found into events: the anomaly messages of the run's time
 * range that carry the detector's search server id and a grade above zero each give one event.
 */
public class AnomalyEventProcessor implements EventProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(AnomalyEventProcessor.class);

    /**
     * Fields of the anomaly messages that the anomaly codec wrote.
     */
    static final String FIELD_DETECTOR_ID = "anomaly_detector_id";
    static final String FIELD_GRADE = "anomaly_grade";
    static final String FIELD_SCORE = "anomaly_score";
    /**
     * Number of messages the scroll fetches per batch; events are still passed on only once, after
     * the last batch.
     */
    static final int BATCH_SIZE = 500;

    private final EventDefinition eventDefinition;
    private final AnomalyEventProcessorConfig config;
    private final SecurityLicenseChecker securityLicenseChecker;
    private final DetectorConfigService detectorConfigService;
    private final MoreSearch moreSearch;

    /**
     * The Factory's create call supplies the event definition, and injection supplies the other
     * arguments. The cast requires the definition's config to be an AnomalyEventProcessorConfig,
     * or construction fails with a ClassCastException.
     */
    @Inject
    public AnomalyEventProcessor(@Assisted EventDefinition eventDefinition,
                                 SecurityLicenseChecker securityLicenseChecker,
                                 DetectorConfigService detectorConfigService,
                                 MoreSearch moreSearch) {
        this.eventDefinition = eventDefinition;
        this.config = (AnomalyEventProcessorConfig) eventDefinition.config();
        this.securityLicenseChecker = securityLicenseChecker;
        this.detectorConfigService = detectorConfigService;
        this.moreSearch = moreSearch;
    }

    @Override
    public void createEvents(EventFactory eventFactory, EventProcessorParameters parameters,
                             EventConsumer<List<EventWithContext>> eventsConsumer) throws EventProcessorException {
        // The license is checked before the detector lookup, so an unlicensed run fails even when
        // the detector is missing.
        if (!securityLicenseChecker.isValid()) {
            final String msg = f("No valid Security license found - not executing anomaly detector <%s/%s>",
                    eventDefinition.title(), eventDefinition.id());
            LOG.warn(msg);
            throw new EventProcessorPreconditionException(msg, eventDefinition);
        }
        final DetectorConfig detector = detectorConfigService.getConfigurationById(config.detectorId())
                .orElseThrow(() -> new EventProcessorPreconditionException(
                        f("Anomaly detector <%s> of event definition <%s> does not exist", config.detectorId(), eventDefinition.id()),
                        eventDefinition));

        // A detector without a search server id still reaches the consumer, with an empty list.
        final List<EventWithContext> events = new ArrayList<>();
        // A detector that was never created on the search server has no anomalies to report.
        if (detector.openSearchId() != null) {
            final AnomalyEventProcessorParameters anomalyParameters = (AnomalyEventProcessorParameters) parameters;
            // Every message of every batch becomes an event: the callback adds to the shared list
            // and leaves continueScrolling alone.
            moreSearch.scrollQuery(anomalyQuery(detector.openSearchId()), Set.of(), Set.of(), anomalyParameters.timerange(), BATCH_SIZE,
                    (messages, continueScrolling) -> messages.forEach(message -> events.add(toEvent(eventFactory, message))));
        }
        eventsConsumer.accept(events);
    }

    /**
     * The anomalies with a grade above zero among the messages of the detector with this search
     * server id.
     */
    static String anomalyQuery(String openSearchDetectorId) {
        // Backslashes are escaped before quotes, because escaping quotes first would add
        // backslashes that then get doubled. The id a"b becomes a\"b, giving
        // anomaly_detector_id:"a\"b" AND anomaly_grade:>0, which also drops anomalies graded zero.
        return f("%s:\"%s\" AND %s:>0", FIELD_DETECTOR_ID, openSearchDetectorId.replace("\\", "\\\\").replace("\"", "\\\""), FIELD_GRADE);
    }

    private EventWithContext toEvent(EventFactory eventFactory, ResultMessage resultMessage) {
        final Message message = resultMessage.getMessage();
        // The anomaly message's timestamp and text become the event's time and message; only grade
        // and score are carried over as fields.
        final Event event = eventFactory.createEvent(eventDefinition, message.getTimestamp(), message.getMessage());
        copyField(message, event, FIELD_GRADE);
        copyField(message, event, FIELD_SCORE);
        return EventWithContext.create(event);
    }

    private static void copyField(Message message, Event event, String field) {
        final Object value = message.getField(field);
        // Absent fields are skipped, and present ones are stored as text through String.valueOf,
        // so a grade held as the Double 0.73 becomes "0.73".
        if (value != null) {
            event.setField(field, FieldValue.string(String.valueOf(value)));
        }
    }

    @Override
    public void sourceMessagesForEvent(Event event, Consumer<List<MessageSummary>> messageConsumer, long limit) {
        // The anomaly message is the event's only source and its fields are on the event already.
    }

    public interface Factory extends EventProcessor.Factory<AnomalyEventProcessor> {
        @Override
        AnomalyEventProcessor create(EventDefinition eventDefinition);
    }
}
