/*
 * Correlates events that earlier event definitions produced by feeding them through a Siddhi
 * runtime and turning its matches into new events. In createEvents, license, source and dependency
 * checks come first; then a Siddhi app is built and its saved state is restored through a
 * persistence store on the Mongo connection. The source events found by a scrolling search are
 * sent to the "Input" stream, a watermark is sent at the timerange end, the state is saved again,
 * and the runtime is shut down before events are handed on. The output callback drops matches
 * whose key already produced an event within searchWithinMs, using stored deduplication records.
 * Persist and restore run on their own large-stack thread, and sourceMessagesForEvent finds the
 * single message named by an event's origin context.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.zennoren.events.event.EventDto;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventOriginContext;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.DBEventProcessorStateService;
import org.zennoren.events.processor.EventConsumer;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventProcessor;
import org.zennoren.events.processor.EventProcessorDependencyCheck;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.EventProcessorParameters;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.events.search.MoreSearch;
import org.zennoren.plugins.events.EventsLicenseCheck;
import org.graylog2.database.MongoConnection;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.plugin.streams.Stream;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wso2.siddhi.core.SiddhiAppRuntime;
import org.wso2.siddhi.core.SiddhiManager;
import org.wso2.siddhi.core.event.Event;
import org.wso2.siddhi.core.exception.CannotRestoreSiddhiAppStateException;
import org.wso2.siddhi.core.stream.input.InputHandler;
import org.wso2.siddhi.core.stream.output.StreamCallback;
import org.wso2.siddhi.core.util.snapshot.PersistenceReference;

public class CorrelationEventProcessor implements EventProcessor {
    /**
     * Stack size in bytes for the thread that runs Siddhi persist and restore: 8 * 1024 * 1024 =
     * 8,388,608.
     */
    private final long SIDDHI_THREAD_STACK_SIZE = 8L * 1024 * 1024; // 8 MB

    /**
     * Assisted-injection factory: each call supplies the event definition, and the injector fills
     * in the other constructor arguments.
     */
    public interface Factory extends EventProcessor.Factory<CorrelationEventProcessor> {
        @Override
        CorrelationEventProcessor create(EventDefinition eventDefinition);
    }

    private static final Logger LOG = LoggerFactory.getLogger(CorrelationEventProcessor.class);

    private final EventDefinition eventDefinition;
    private final CorrelationEventProcessorConfig config;
    private final EventsLicenseCheck licenseCheck;
    private final DBEventProcessorStateService stateService;
    private final EventDeduplicationService eventDeduplicationService;
    private final EventProcessorDependencyCheck dependencyCheck;
    private final ObjectMapper objectMapper;
    private final MongoConnection mongoConnection;


    private final MoreSearch moreSearch;
    private final Messages messages;

    /**
     * IDs of the event definitions named by the configured sources; duplicate sources collapse
     * into one entry, and the set is passed to the dependency check.
     */
    private final Set<String> requiredDefinitionIds;

    /**
     * Field names from the field specs of all source definitions, in alphabetical TreeSet order;
     * SiddhiAppBuilder and createSiddhiEvent both iterate this same set, so the input stream
     * schema and the appended values line up.
     */
    private final SortedSet<String> sourceFields;

    @Inject
    public CorrelationEventProcessor(@Assisted EventDefinition eventDefinition,
                                     MoreSearch moreSearch,
                                     EventsLicenseCheck licenseCheck,
                                     DBEventProcessorStateService stateService,
                                     EventProcessorDependencyCheck dependencyCheck,
                                     EventDeduplicationService eventDeduplicationService,
                                     ObjectMapper objectMapper,
                                     MongoConnection mongoConnection,
                                     Messages messages,
                                     DBEventDefinitionService eventDefinitionService) {
        this.eventDefinition = eventDefinition;
        // The cast throws ClassCastException if the definition carries a config of another type.
        this.config = (CorrelationEventProcessorConfig) eventDefinition.config();
        this.moreSearch = moreSearch;
        this.licenseCheck = licenseCheck;
        this.stateService = stateService;
        this.eventDeduplicationService = eventDeduplicationService;
        this.dependencyCheck = dependencyCheck;
        this.objectMapper = objectMapper;
        this.mongoConnection = mongoConnection;
        this.messages = messages;

        this.requiredDefinitionIds = this.config.sources().stream()
                .map(CorrelationSource::eventDefinitionId)
                .collect(Collectors.toSet());

        // Definitions that the service cannot find are skipped, so their fields never appear; a
        // field name shared by several definitions appears once.
        this.sourceFields = requiredDefinitionIds.stream()
                .<Optional<EventDefinitionDto>>map(eventDefinitionService::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(dto -> dto.fieldSpec().keySet().stream())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public void createEvents(EventFactory eventFactory,
                             EventProcessorParameters eventProcessorParameters,
                             EventConsumer<List<EventWithContext>> eventsConsumer) throws EventProcessorException {
        // The parameters must be the correlation-specific type, or the cast fails.
        final CorrelationEventProcessorParameters parameters = (CorrelationEventProcessorParameters) eventProcessorParameters;

        if (!licenseCheck.isValid()) {
            final String msg = String.format(Locale.US, "No valid Enterprise license found - not executing event correlation <%s/%s>", eventDefinition.title(), eventDefinition.id());
            LOG.warn(msg);
            throw new EventProcessorPreconditionException(msg, eventDefinition);
        }

        // Returning here skips the consumer, the dedup cleanup and the state update, so no
        // processed timerange is recorded.
        if (config.sources().isEmpty()) {
            LOG.info("No event sources configured. Skipping execution.");
            return;
        }

        final DateTime requiredMaxTimestamp = parameters.timerange().getTo();
        // Every source definition must have been processed up to the end of this timerange;
        // otherwise the source events may not exist yet and the run fails its precondition.
        if (!this.dependencyCheck.canProcessTimerange(requiredMaxTimestamp, requiredDefinitionIds)) {
            final String msg = String.format(Locale.ROOT, "Couldn't run correlation for timerange <%s to %s> because required event definitions <%s> have not been processed, yet.",
                    parameters.timerange().getFrom(), parameters.timerange().getTo(), requiredDefinitionIds);

            throw new EventProcessorPreconditionException(msg, eventDefinition);
        }

        LOG.debug("Creating events for config={} params={}", config, parameters);

        // The app is rebuilt on each run from the definition and the current source fields.
        final String siddhiApp = SiddhiAppBuilder.build(eventDefinition, sourceFields);
        LOG.debug("Siddhi App:\n{}", siddhiApp);

        // A fresh manager is created for each call and shut down in the finally block below.
        final SiddhiManager manager = new SiddhiManager();

        MongoDBPersistenceStore persistenceStore = new MongoDBPersistenceStore(mongoConnection);
        manager.setPersistenceStore(persistenceStore);

        final ImmutableList.Builder<EventWithContext> eventsWithContext = ImmutableList.builder();
        // Atomic holder so the scroll callback lambda can report an interrupt back to this method.
        final AtomicBoolean inputInterrupted = new AtomicBoolean(false);

        try {
        final SiddhiAppRuntime runtime = manager.createSiddhiAppRuntime(siddhiApp);

        // Restoring before the callback is added and the runtime is started lets partial matches
        // from earlier runs carry on; the returned revision is null if the restore failed and the
        // revisions were wiped.
        final String lastRevision = persistRestoreHelper(runtime, RestoreHelperOp.RESTORE);
        LOG.trace("Restored Siddhi revison {}", lastRevision);

        runtime.addCallback("Output", new StreamCallback() {
            @Override
            public void receive(Event[] siddhiEvents) {
                LOG.debug("Siddhi Output: \n{}", Arrays.stream(siddhiEvents)
                        .map(e -> e.toString())
                        .collect(Collectors.joining("\n")));

                // Example with searchWithinMs = 60,000: a stored record at 1,000,000 suppresses an
                // output at 1,050,000 (difference 50,000), but not one at 1,070,000 (difference
                // 70,000), which is emitted and overwrites the record. Skipped outputs do not
                // update the stored timestamp.
                for (final Event siddhiEvent : siddhiEvents) {
                    // Make sure we don't generate a new event if there already was one with the same event key
                    // within the last "search within" time range. This implements semantics for a sliding window.
                    final String key = (String) siddhiEvent.getData(SiddhiAppBuilder.getOutputField("key"));
                    final Optional<EventDeduplicationDto> dedupDto = eventDeduplicationService.findByEventDefinitionIdAndKey(eventDefinition.id(), key);
                    if (dedupDto.isPresent()) {
                        final long withinMillis = config.searchWithinMs();
                        if (siddhiEvent.getTimestamp() - dedupDto.get().eventTimestamp() <= withinMillis) {
                            continue;
                        }
                    }

                    // The record is written before the event is built, so a later output with the
                    // same key in this same batch is already deduplicated against it.
                    eventDeduplicationService.upsert(EventDeduplicationDto.builder()
                            .eventKey(key)
                            .eventDefinitionId(eventDefinition.id())
                            .eventTimestamp(siddhiEvent.getTimestamp())
                            .build());

                    // The new event's time is the timestamp of the Siddhi output, not the time of
                    // this run.
                    final org.zennoren.events.event.Event event = eventFactory.createEvent(eventDefinition, new DateTime(siddhiEvent.getTimestamp()), eventDefinition.title());

                    // Index name and message id of the matching source event are stored as the
                    // origin context, which sourceMessagesForEvent parses later to fetch that
                    // message.
                    event.setOriginContext(EventOriginContext.elasticsearchEvent(String.valueOf(siddhiEvent.getData(SiddhiAppBuilder.getOutputField("indexName"))),
                            String.valueOf(siddhiEvent.getData(SiddhiAppBuilder.getOutputField("id")))));

                    org.zennoren.events.event.Event convertedEvent = null;

                    // The eventDto output field carries the JSON written by createSiddhiEvent; if
                    // it cannot be read, the event is still emitted but gets no source streams and
                    // a null original event.
                    try {
                        convertedEvent = org.zennoren.events.event.Event.fromDto(objectMapper.readValue(((String) siddhiEvent.getData(SiddhiAppBuilder.getOutputField("eventDto"))), EventDto.class));
                    } catch (IOException e) {
                        LOG.warn("failed to deserialize EventDto", e);
                    }

                    if (convertedEvent != null) {
                        convertedEvent.getSourceStreams().forEach(event::addSourceStream);
                    }

                    eventsWithContext.add(EventWithContext.create(event, convertedEvent));
                }

                // build() here lists every event collected so far in this run, not only the ones
                // from this callback.
                LOG.debug("Siddhi Events after deduplication: \n{}",
                        eventsWithContext.build().stream()
                                .map(e -> e.toString())
                                .collect(Collectors.joining("\n")));
            }
        });

        // These names must match the streams defined in the app built by SiddhiAppBuilder.
        final InputHandler input = runtime.getInputHandler("Input");
        final InputHandler watermark = runtime.getInputHandler("Watermark");

        // Called once per scroll batch; each message becomes one input event stamped with the
        // message's own timestamp.
        final MoreSearch.ScrollCallback callback = (messages, continueScrolling) -> {
            for (final ResultMessage resultMessage : messages) {
                try {
                    final DateTime timestamp = resultMessage.getMessage().getTimestamp();
                    final List<Object> siddhiEvent = createSiddhiEvent(resultMessage);

                    LOG.debug("Siddhi Input: {}/{}", timestamp, siddhiEvent);
                    input.send(timestamp.getMillis(), siddhiEvent.toArray());
                } catch (InterruptedException e) {
                    LOG.error("Siddhi stream send error", e);
                    Thread.currentThread().interrupt();
                    inputInterrupted.set(true);
                    break;
                }
            }
        };
        // Started only after the output callback and input handlers are in place and before any
        // input is sent.
        runtime.start();

        final String eventQuery = buildEventQuery();
        LOG.trace("eventQuery {}", eventQuery);

        // Searches the default event streams over the run's timerange, in batches of the
        // configured size, for events of the source definitions.
        moreSearch.scrollQuery(eventQuery,
                Stream.DEFAULT_EVENT_STREAM_IDS,
                ImmutableSet.of(),
                parameters.timerange(),
                parameters.batchSize(),
                callback);

        // Stops before the watermark and persist steps, so the interrupted partial input is never
        // saved as state.
        if (inputInterrupted.get()) {
            throw new EventProcessorException("Interrupted while sending Siddhi input events", false, eventDefinition);
        }

        // Send Watermark event when all Siddhi events have been sent.
        try {
            // The watermark is stamped with the end of the timerange, giving the runtime a time
            // point past the last possible input event.
            final long endTime = parameters.timerange().getTo().getMillis();

            LOG.debug("Sending Siddhi Watermark for {}", endTime);
            watermark.send(endTime, new Object[]{"watermark"});
        } catch (InterruptedException e) {
            LOG.error("Siddhi watermark send error", e);
            Thread.currentThread().interrupt();
            throw new EventProcessorException("Interrupted while sending Siddhi watermark", false, eventDefinition);
        }

        // Saving after the watermark means the stored state includes all of this run's input, and
        // the next run restores from it.
        persistRestoreHelper(runtime, RestoreHelperOp.PERSIST);

        } finally {
            // Shutdown runs even when an exception is thrown; in that case no events are handed to
            // the consumer.
            manager.shutdown();
        }

        // Hand over the collected events only after the Siddhi runtime has been shut down.
        eventsConsumer.accept(eventsWithContext.build());

        // Clean up old dedup records
        eventDeduplicationService.deleteByEventDefinitionIdAndOlderThan(eventDefinition.id(), parameters.timerange().getFrom().minus(config.searchWithinMs()).getMillis());

        // Reached only when everything above finished without an exception. The cleanup just
        // before removes dedup records older than from minus searchWithinMs: with from at 10:00
        // and a one-hour window, records before 09:00 go.
        stateService.setState(eventDefinition.id(), parameters.timerange().getFrom(), parameters.timerange().getTo());
    }

    /**
     * Returns at most one message, the event's origin, whatever positive limit is given; a limit
     * of zero or less yields nothing.
     */
    @Override
    public void sourceMessagesForEvent(org.zennoren.events.event.Event event, Consumer<List<MessageSummary>> messageConsumer, long limit) throws EventProcessorException {
        if (limit <= 0) {
            return;
        }

        // The context was written in the output callback as an Elasticsearch origin; anything
        // unparsable fails the lookup.
        final EventOriginContext.ESEventOriginContext esContext = EventOriginContext.parseESContext(event.getOriginContext()).orElseThrow(() ->
                new EventProcessorException("Failed to parse origin context",
                        false,
                        eventDefinition));

        try {
            // A missing document or an I/O failure is wrapped as a processor exception.
            final ResultMessage message = messages.get(esContext.messageId(), esContext.indexName());
            messageConsumer.accept(Lists.newArrayList(new MessageSummary(message.getIndex(), message.getMessage())));
        } catch (IOException | org.graylog2.indexer.messages.DocumentNotFoundException e) {
            throw new EventProcessorException("Failed to query origin context message",
                    false,
                    eventDefinition,
                    e);
        }
    }

    /**
     * Example with sources (T1, A) and (T2, B) gives "(event_definition_type:T1 AND
     * event_definition_id:A) OR (event_definition_type:T2 AND event_definition_id:B)"; values are
     * inserted as they are.
     */
    private String buildEventQuery() {
        // Build elasticsearch query that looks for event definition types and IDs referenced by the
        // correlation config.
        return config.sources().stream()
                .map(source -> "(" +
                        "event_definition_type:" + source.eventDefinitionType() +
                        " AND " +
                        "event_definition_id" + ":" + source.eventDefinitionId() +
                        ")")
                .collect(Collectors.joining(" OR "));
    }

    /**
     * Builds one input row in a fixed order: timestamp millis, message id, index name, message
     * JSON, event definition id, key, then one string per source field. Returns null if the JSON
     * cannot be written.
     */
    private List<Object> createSiddhiEvent(ResultMessage message) {
        // Works on a copy, so the removal and insertion below do not change the search result's
        // message.
        final HashMap<String, Object> messageFields = Maps.newHashMap(message.getMessage().getFields());

        // The Siddhi event must match the input stream schema.
        final List<Object> siddhiEvent = new ArrayList<>();

        // The first attribute repeats the event time that is also passed to send as the Siddhi
        // timestamp.
        siddhiEvent.add(message.getMessage().getTimestamp().getMillis());

        // Add meta-information. We need these values as part of the result event processor result generation.
        siddhiEvent.add(messageFields.get("id"));
        // The id and index are carried through the runtime so the output can point back to this
        // message.
        siddhiEvent.add(message.getIndex());

        // We will add the serialized original event as dedicated "attribute/field".
        messageFields.remove("_id");
        // The serialized JSON drops "_id" and copies "timestamp" into "timestamp_processing"; this
        // is the string the output callback later reads back as an EventDto.
        messageFields.put("timestamp_processing", messageFields.get("timestamp"));
        try {
            siddhiEvent.add(objectMapper.writeValueAsString(messageFields));
        } catch (JsonProcessingException e) {
            LOG.warn("Failed to serialize event", e);
            return null;
        }

        // Event originating from the correlated event definition.
        siddhiEvent.add(messageFields.get("event_definition_id"));

        // If the event has a "key" field, we can use it to aggregate based on a field value.
        siddhiEvent.add(messageFields.getOrDefault("key", ""));

        for (String k : this.sourceFields) {
            // Values are read from the nested "fields" map and cast to String; a missing value
            // becomes "" so the row keeps its length, and a warning is logged.
            String fieldVal = (String) ((HashMap<String, Object>) messageFields.get("fields")).getOrDefault(k, null);

            if (fieldVal == null) {
                LOG.warn(String.format(Locale.US, "Event <%s> has no value for field <%s>", message.getMessage().getId(), k));
                fieldVal = "";
            }
            siddhiEvent.add(fieldVal);
        }

        return siddhiEvent;
    }


    /**************************************
     * Code to persist Siddhi runtime state
     **************************************/

    public class ExceptionHandleThreadGroup extends ThreadGroup {
        private final AtomicBoolean recordException;

        public ExceptionHandleThreadGroup(AtomicBoolean recordException) {
            super("exception-handle-group");
            this.recordException = recordException;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            LOG.error("Exception in Thread", e);
            this.recordException.set(true);
        }
    }

    /**
     * Selects which runtime operation persistRestoreHelper performs on its wrapper thread.
     */
    private enum RestoreHelperOp {PERSIST, RESTORE}

    /**
     * Runs a persist or restore on a new thread with the larger stack, waits for it to finish, and
     * returns the restored revision, or null for persist or a failed restore.
     */
    private String persistRestoreHelper(SiddhiAppRuntime runtime, RestoreHelperOp type) throws EventProcessorException {
        // One-element array so the anonymous thread can hand its result back to this method.
        final String[] result = new String[1];
        AtomicBoolean gotException = new AtomicBoolean(false);
        ExceptionHandleThreadGroup myThreadGroup = new ExceptionHandleThreadGroup(gotException);

        // Persist and restore run in a thread with a larger stack size.
        Thread persistWrapperThread = new Thread(myThreadGroup, null, "Siddhi wrapper", SIDDHI_THREAD_STACK_SIZE) {
            public void run() {
                switch (type) {
                    case PERSIST:
                        PersistenceReference persistenceReference = runtime.persist();

                        // Wait for the full state to be written for at most 10 seconds.
                        long timeout = 10L;
                        TimeUnit unit = TimeUnit.SECONDS;

                        try {
                            // Failures here are only logged, so a failed persist does not fail the
                            // run.
                            persistenceReference.getFullStateFuture().get(timeout, unit);
                        } catch (InterruptedException e) {
                            LOG.warn("Received interrupt while persisting Siddhi state");
                        } catch (ExecutionException e) {
                            LOG.error("Could not persist Siddhi state", e);
                        } catch (TimeoutException e) {
                            LOG.error("Could not persist Siddhi state within {} {}", timeout, unit.toString().toLowerCase(Locale.ROOT));
                            // On timeout the pending write is cancelled rather than left running
                            // after the runtime is shut down.
                            persistenceReference.getFullStateFuture().cancel(true);
                        }
                        break;
                    case RESTORE:
                        try {
                            // If restoring fails, every saved revision is cleared and the run
                            // starts from empty state; the result stays null.
                            result[0] = runtime.restoreLastRevision();
                        } catch (CannotRestoreSiddhiAppStateException e) {
                            LOG.error("Failed to restore Siddhi state. Wiping all revisions", e);
                            // Purge all state.
                            runtime.clearAllRevisions();
                        }
                        break;
                    default:
                        LOG.error("RestoreHelper with unknown type {}", type);
                        break;
                }
            }
        };

        persistWrapperThread.start();

        try {
            // Joining makes the call synchronous, so the runtime is never used by the caller and
            // the wrapper thread at the same time.
            persistWrapperThread.join();
        } catch (InterruptedException e) {
            LOG.error("Siddhi wrapper interrupted", e);
            Thread.currentThread().interrupt();
            throw new EventProcessorException("Interrupted while waiting for Siddhi wrapper thread", false, eventDefinition);
        }

        // The flag is set only by an uncaught throwable on the wrapper thread; a failed restore
        // also wipes the revisions, and both kinds of operation then throw.
        if (gotException.get()) {
            if (type == RestoreHelperOp.RESTORE) {
                LOG.error("Failed to restore Siddhi state. Wiping all revisions");
                // Purge all state.
                runtime.clearAllRevisions();
            }

            throw new EventProcessorException("Caught unrecoverable exception in persistence Thread", false, eventDefinition);
        }

        return result[0];
    }
}
