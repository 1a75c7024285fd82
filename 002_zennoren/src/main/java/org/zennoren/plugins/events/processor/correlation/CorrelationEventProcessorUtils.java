/*
 * Runs one correlation pass over events that other event definitions have already stored, and
 * builds the scheduling and validation data for such a pass. createEvents checks the license and
 * the processing progress of the source definitions, builds a Siddhi app from the event definition
 * and the source field names, and restores its last persisted state. It then scrolls the matching
 * stored events into the app's Input stream, sends a watermark, persists the state and shuts the
 * manager down. Deduplicated output events go to the consumer, old deduplication entries are
 * pruned and the processed timerange is recorded. The restore and persist steps run on a helper
 * thread with a larger stack that the caller waits for.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventOriginContext;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.DBEventProcessorStateService;
import org.zennoren.events.processor.EventConsumer;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorDependencyCheck;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.EventProcessorExecutionJob;
import org.zennoren.events.processor.EventProcessorParameters;
import org.zennoren.events.processor.EventProcessorParametersWithTimerange;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.events.processor.EventProcessorSchedulerConfig;
import org.zennoren.events.search.MoreSearch;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.securityapp.sigma.SigmaFieldMapper;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessorParameters;
import org.zennoren.scheduler.JobSchedule;
import org.zennoren.scheduler.clock.JobSchedulerClock;
import org.zennoren.scheduler.schedule.CronJobSchedule;
import org.zennoren.scheduler.schedule.CronUtils;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.graylog2.database.MongoConnection;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.plugin.streams.Stream;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wso2.siddhi.core.SiddhiAppRuntime;
import org.wso2.siddhi.core.SiddhiManager;
import org.wso2.siddhi.core.exception.CannotRestoreSiddhiAppStateException;
import org.wso2.siddhi.core.stream.input.InputHandler;
import org.wso2.siddhi.core.stream.output.StreamCallback;
import org.wso2.siddhi.core.util.snapshot.PersistenceReference;

public class CorrelationEventProcessorUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CorrelationEventProcessorUtils.class);

    /**
     * Field names used as the keys of the validation errors that validateConfig reports.
     */
    public static final String FIELD_SOURCES = "sources";
    static final String FIELD_SEARCH_WITHIN_MS = "search_within_ms";
    static final String FIELD_EXECUTE_EVERY_MS = "execute_every_ms";
    static final String FIELD_RULES = "rules";

    private static final String FIELD_CRON_EXPRESSION = "cron_expression";

    /**
     * Stack size in bytes for the Siddhi wrapper thread: 8 * 1024 * 1024 = 8,388,608.
     */
    private final long SIDDHI_THREAD_STACK_SIZE = 8 * 1024 * 1024;

    private final EventDefinition eventDefinition;
    private final CorrelationEventProcessorConfig config;
    private final LicenseCheck licenseCheck;
    private final DBEventProcessorStateService stateService;
    private final EventDeduplicationService eventDeduplicationService;
    private final EventProcessorDependencyCheck dependencyCheck;
    private final ObjectMapper objectMapper;
    private final MongoConnection mongoConnection;
    private final MoreSearch moreSearch;
    private final Messages messages;
    /**
     * Distinct event definition ids of the configured sources; the dependency check needs all of
     * them to have processed a timerange before it is correlated.
     */
    private final Set<String> requiredDefinitionIds;
    /**
     * Sorted, so that createSiddhiEvent appends the dynamic field values in the same iteration
     * order as the set handed to SiddhiAppBuilder.build.
     */
    private final SortedSet<String> sourceFields;

    public CorrelationEventProcessorUtils(EventDefinition eventDefinition, CorrelationEventProcessorConfig config, MoreSearch moreSearch, LicenseCheck licenseCheck, DBEventProcessorStateService stateService, EventProcessorDependencyCheck dependencyCheck, EventDeduplicationService eventDeduplicationService, ObjectMapper objectMapper, MongoConnection mongoConnection, Messages messages, DBEventDefinitionService eventDefinitionService, SigmaFieldMapper sigmaFieldMapper) {
        this.eventDefinition = eventDefinition;
        this.config = config;
        this.moreSearch = moreSearch;
        this.licenseCheck = licenseCheck;
        this.stateService = stateService;
        this.eventDeduplicationService = eventDeduplicationService;
        this.dependencyCheck = dependencyCheck;
        this.objectMapper = objectMapper;
        this.mongoConnection = mongoConnection;
        this.messages = messages;
        // Several sources naming the same definition collapse into one id here.
        this.requiredDefinitionIds = config
                .sources()
                .stream()
                .map(CorrelationSource::eventDefinitionId)
                .collect(Collectors.toSet());
        // Ids whose definition the service cannot find are dropped, so their fields contribute
        // nothing to the input stream.
        this.sourceFields = requiredDefinitionIds
                .stream()
                .map(eventDefinitionService::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(dto -> {
                    // For Sigma and Sigma correlation definitions, each field-spec key is replaced
                    // by its single mapped field name. Other definitions keep their raw keys, and
                    // any names that end up equal collapse in the TreeSet.
                    if (dto.config() instanceof SigmaEventProcessorConfig || dto.config() instanceof SigmaCorrelationEventProcessorConfig) {
                        return dto.fieldSpec().keySet().stream().map(sigmaFieldMapper::getSingleMappedField);
                    } else {
                        return dto.fieldSpec().keySet().stream();
                    }
                })
                .collect(Collectors.toCollection(TreeSet::new));
    }


    /**
     * Same as the full overload, with a decorator that leaves each event unchanged.
     */
    public void createEvents(EventFactory eventFactory, EventProcessorParameters eventProcessorParameters, EventConsumer<List<EventWithContext>> eventsConsumer) throws EventProcessorException {
        createEvents(eventFactory, eventProcessorParameters, eventsConsumer, event -> {
        });
    }

    /**
     * The parameters must be CorrelationEventProcessorParameters, or the cast below throws a
     * ClassCastException.
     */
    public void createEvents(EventFactory eventFactory, EventProcessorParameters eventProcessorParameters, EventConsumer<List<EventWithContext>> eventsConsumer, Consumer<Event> eventDecorator) throws EventProcessorException {
        final var parameters = (CorrelationEventProcessorParameters) eventProcessorParameters;

        // The license is checked before anything else, so an invalid license fails the run as a
        // precondition without touching Siddhi or the deduplication table.
        if (!licenseCheck.isValid()) {
            final var msg = String.format(Locale.US,
                    "No valid Enterprise license found - not executing event correlation <%s/%s>",
                    eventDefinition.title(), eventDefinition.id());
            LOG.warn(msg);
            throw new EventProcessorPreconditionException(msg, eventDefinition);
        }

        // With no sources there is nothing to query: the consumer is not called and the processor
        // state is not updated.
        if (config.sources().isEmpty()) {
            LOG.info("No event sources configured. Skipping execution.");
            return;
        }

        // Only the end of the timerange is checked: every required definition must have processed
        // up to this timestamp, or else correlating now could miss its events.
        final var requiredMaxTimestamp = parameters.timerange().getTo();
        if (!dependencyCheck.canProcessTimerange(requiredMaxTimestamp, requiredDefinitionIds)) {
            final String msg = String.format(Locale.ROOT,
                    "Couldn't run correlation for timerange <%s to %s> because required event definitions <%s> have not " +
                            "been processed, yet.",
                    parameters.timerange().getFrom(), parameters.timerange().getTo(), requiredDefinitionIds);

            throw new EventProcessorPreconditionException(msg, eventDefinition);
        }

        LOG.debug("Creating events for config={} params={}", config, parameters);

        // start Siddhi query machine
        final String siddhiApp = SiddhiAppBuilder.build(eventDefinition, sourceFields);
        LOG.debug("Siddhi App:\n{}", siddhiApp);
        // A new manager is created on each run; state carries over between runs only through the
        // Mongo persistence store.
        final SiddhiManager manager = new SiddhiManager();
        // collect the events created from the Siddhi output
        final var eventsWithContext = ImmutableList.<EventWithContext>builder();
        // The try spans everything from runtime creation to persistence, so the manager is shut
        // down on any failure as well as on success.
        try {
        final MongoDBPersistenceStore persistenceStore = new MongoDBPersistenceStore(mongoConnection);
        manager.setPersistenceStore(persistenceStore);
        final SiddhiAppRuntime runtime = manager.createSiddhiAppRuntime(siddhiApp);
        // Restoring has to happen before the runtime starts and before any input is sent, so that
        // open patterns from the previous run can complete.
        String lastRevision = persistRestoreHelper(runtime, RestoreHelperOp.RESTORE);
        LOG.trace("Restored Siddhi revison {}", lastRevision);

        // handle events emitted from Siddhi
        runtime.addCallback("Output", new StreamCallback() {
            @Override
            public void receive(org.wso2.siddhi.core.event.Event[] siddhiEvents) {
                LOG.debug("Siddhi Output: \n{}", Arrays.stream(siddhiEvents)
                        .map(Object::toString)
                        .collect(Collectors.joining("\n")));
                for (final var siddhiEvent : siddhiEvents) {
                    // Output attributes are read by the position SiddhiAppBuilder reports for each
                    // named output field.
                    final var key = (String) siddhiEvent.getData(SiddhiAppBuilder.getOutputField("key"));
                    // determine if consider this event a duplicate
                    final Optional<EventDeduplicationDto> dedupDto = eventDeduplicationService.findByEventDefinitionIdAndKey(eventDefinition.id(), key);
                    if (dedupDto.isPresent()) {
                        final long withinMillis = config.searchWithinMs();
                        if (siddhiEvent.getTimestamp() - dedupDto.get().eventTimestamp() <= withinMillis) {
                            // skip event, previous one is within search limits
                            continue;
                        }
                    }

                    // mark our new event in the deduplication table
                    eventDeduplicationService.upsert(
                            EventDeduplicationDto.builder()
                                    .eventKey(key)
                                    .eventDefinitionId(eventDefinition.id())
                                    .eventTimestamp(siddhiEvent.getTimestamp())
                                    .build());

                    // The event time is the Siddhi output timestamp interpreted as UTC, and the
                    // definition title serves as the message.
                    final Event event = eventFactory.createEvent(eventDefinition, new DateTime(siddhiEvent.getTimestamp(), DateTimeZone.UTC), eventDefinition.title());
                    // The origin points to the index and id of the stored event that produced this
                    // output; sourceMessagesForEvent parses it back to fetch that message.
                    event.setOriginContext(EventOriginContext.elasticsearchEvent(
                            String.valueOf(siddhiEvent.getData(SiddhiAppBuilder.getOutputField("indexName"))),
                            String.valueOf(siddhiEvent.getData(SiddhiAppBuilder.getOutputField("id"))))
                    );
                    EventDto convertedEventDto = null;
                    Event convertedEvent = null;
                    // The eventDto attribute holds the JSON that createSiddhiEvent wrote. If it
                    // cannot be parsed, the failure is only logged and the event is still emitted
                    // with a null context event and no copied source streams.
                    final String eventDtoJson = (String) siddhiEvent.getData(SiddhiAppBuilder.getOutputField("eventDto"));
                    try {
                        convertedEventDto = objectMapper.readValue(eventDtoJson, EventDto.class);
                        convertedEvent = Event.fromDto(convertedEventDto);
                    } catch (IOException e) {
                        LOG.warn("failed to deserialize EventDto", e);
                    }

                    if (convertedEvent != null) {
                        convertedEvent.getSourceStreams().forEach(event::addSourceStream);
                    }

                    // The decorator runs after the source streams are copied and before the event
                    // joins the collected list.
                    eventDecorator.accept(event);
                    eventsWithContext.add(EventWithContext.create(event, convertedEvent));
                }
                // Building the list here returns everything collected so far in this run, so each
                // log entry repeats the events from earlier callbacks.
                LOG.debug("Siddhi Events after deduplication: \n{}", eventsWithContext
                        .build()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.joining("\n")));
            }
        });

        // get input stream
        final InputHandler input = runtime.getInputHandler("Input");

        // get watermark stream
        final InputHandler watermark = runtime.getInputHandler("Watermark");

        // Handle batches of input events from Elasticsearch and send to Siddhi
        final AtomicBoolean sendInterrupted = new AtomicBoolean(false);
        // Called once per scroll batch. Each message becomes one Input event, whose event time is
        // the stored message's timestamp.
        final MoreSearch.ScrollCallback callback = (messages, continueScrolling) -> {
            // If one send is interrupted, it is logged, the loop stops, and the run fails once
            // scrolling ends.
            for (final var resultMessage : messages) {
                try {
                    DateTime timestamp = resultMessage.getMessage().getTimestamp();
                    List<Object> siddhiEvent = createSiddhiEvent(resultMessage);
                    // A null return means the message fields could not be turned into JSON; the
                    // message is left out and the loop continues.
                    if (siddhiEvent == null) {
                        // the event could not be serialized, a warning has already been logged
                        continue;
                    }
                    LOG.debug("Siddhi Input: {}/{}", timestamp, siddhiEvent);
                    // The array order must match the Input stream's attribute order as laid out in
                    // createSiddhiEvent.
                    input.send(timestamp.getMillis(), siddhiEvent.toArray());
                } catch (InterruptedException e) {
                    LOG.error("Siddhi stream send error", e);
                    Thread.currentThread().interrupt();
                    sendInterrupted.set(true);
                    break;
                }
            }
        };

        // start Siddhi after output callback has been registered
        runtime.start();

        // scroll messages
        String eventQuery = buildEventQuery();
        LOG.trace("eventQuery {}", eventQuery);
        // Scrolls the default event streams for the source query over the run's timerange in
        // batches of batchSize; each batch arrives through the callback above.
        moreSearch.scrollQuery(
                eventQuery,
                Stream.DEFAULT_EVENT_STREAM_IDS,
                Collections.emptyList(),
                ImmutableSet.of(),
                parameters.timerange(),
                parameters.batchSize(),
                callback);
        // Checked only after scrolling has returned, so the run fails before the watermark is
        // sent, the state is persisted or anything reaches the consumer.
        if (sendInterrupted.get()) {
            throw new EventProcessorException("Interrupted while sending events to Siddhi", false, eventDefinition);
        }

        // send one last event to Siddhi to permit events that were held up by the "within" clause to be emitted
        try {
            // The watermark carries the end of the timerange, advancing Siddhi's time to the end
            // of the window so that held-back matches can fire.
            final long endTime = parameters.timerange().getTo().getMillis();
            LOG.debug("Sending Siddhi Watermark for {}", endTime);
            watermark.send(endTime, new Object[]{"watermark"});
        } catch (InterruptedException e) {
            LOG.error("Siddhi watermark send error", e);
            Thread.currentThread().interrupt();
            throw new EventProcessorException("Interrupted while sending Siddhi watermark", false, eventDefinition);
        }

        // store state for potential recovery
        persistRestoreHelper(runtime, RestoreHelperOp.PERSIST);

        } finally {
        // shutdown Siddhi
        manager.shutdown();
        }

        // send the finished correlation events
        eventsConsumer.accept(eventsWithContext.build());

        // prune deduplication list
        eventDeduplicationService.deleteByEventDefinitionIdAndOlderThan(
                eventDefinition.id(),
                parameters.timerange().getFrom().minus(config.searchWithinMs()).getMillis());

        // Reached only after the consumer has accepted the events and the pruning has run, so a
        // failure in either leaves the timerange unrecorded. The pruning cutoff above is the start
        // of the timerange minus searchWithinMs: for a start of 12:00:00 and 60000 ms, entries
        // before 11:59:00 are deleted.
        stateService.setState(eventDefinition.id(), parameters.timerange().getFrom(), parameters.timerange().getTo());
    }

    /**
     * At most one message is delivered, namely the stored event the correlation came from,
     * whatever positive limit is given.
     */
    public void sourceMessagesForEvent(Event event, Consumer<List<MessageSummary>> messageConsumer, long limit) throws EventProcessorException {
        // A limit of zero or less returns without calling the consumer.
        if (limit <= 0) {
            return;
        }

        // The origin context was written by createEvents; one that cannot be parsed fails the call
        // rather than yielding no messages.
        final EventOriginContext.ESEventOriginContext esContext = EventOriginContext.parseESContext(event.getOriginContext())
                .orElseThrow(() -> new EventProcessorException("Failed to parse origin context", false, eventDefinition));


        try {
            // The message is looked up by the id and index from the origin context. A missing
            // document or an I/O failure is rethrown as EventProcessorException.
            final ResultMessage message = messages.get(esContext.messageId(), esContext.indexName());
            messageConsumer.accept(Lists.newArrayList(new MessageSummary(message.getIndex(), message.getMessage())));
        } catch (IOException | org.graylog2.indexer.messages.DocumentNotFoundException e) {
            throw new EventProcessorException("Failed to query origin context message", false, eventDefinition, e);
        }
    }

    /**
     * Builds one clause per source and joins them with OR. For example, a source with type t1 and
     * id a gives "(event_definition_type:t1 AND event_definition_id:a)", and a second source adds
     * " OR (...)". Values are inserted as they are, without quoting.
     */
    private String buildEventQuery() {
        return config.sources()
                .stream()
                .map(source -> "(" + "event_definition_type:" + source.eventDefinitionType() + " AND event_definition_id:" + source.eventDefinitionId() + ")")
                .collect(Collectors.joining(" OR "));
    }

    /**
     * Returns the Input stream attributes for one stored event, or null when its fields cannot be
     * serialized to JSON.
     */
    private List<Object> createSiddhiEvent(ResultMessage message) {
        // The fields are copied into a new map, so the removal and insertion below do not change
        // the message itself.
        final HashMap<String, Object> messageFields = Maps.newHashMap(message.getMessage().getFields());
        final List<Object> siddhiEvent = new ArrayList<>();

        // Input stream contains:
        // * timestamp
        // * id
        // * indexName
        // * eventDto
        // * event_definition_id
        // * key
        // * dynamic fields based on requiredDefinitionIds

        // build the event to feed to Siddhi
        siddhiEvent.add(message.getMessage().getTimestamp().getMillis());
        // The event's own "id" field is used here, not the index document id.
        siddhiEvent.add(messageFields.get("id"));
        siddhiEvent.add(message.getIndex());
        // exclude the _id and copy over the timestamp as the processing timestamp
        messageFields.remove("_id");
        // The JSON written next therefore has no "_id" and includes timestamp_processing, equal to
        // the event's "timestamp" field.
        messageFields.put("timestamp_processing", messageFields.get("timestamp")); // timestamp_processing
        try {
            // This JSON is the eventDto attribute that the output callback later parses into an
            // EventDto.
            siddhiEvent.add(objectMapper.writeValueAsString(messageFields)); // eventDto
        } catch (JsonProcessingException e) {
            LOG.warn("Failed to serialize event", e);
            return null;
        }
        siddhiEvent.add(messageFields.get("event_definition_id"));
        // A missing key becomes the empty string, so all events without a key share one
        // deduplication key.
        siddhiEvent.add(messageFields.getOrDefault("key", ""));
        // One value per source field, taken from the nested "fields" map in sorted field order. A
        // missing value is logged and replaced by "", so the attribute count stays fixed: with
        // sourceFields {host, user} and only host present, the event ends with the host value and
        // then "".
        for (String k : sourceFields) {
            String fieldVal = ((HashMap<String, String>) messageFields.get("fields")).getOrDefault(k, null);
            if (fieldVal == null) {
                LOG.warn(String.format(Locale.US, "Event <%s> has no value for field <%s>", message.getMessage().getId(), k));
                fieldVal = "";
            }
            siddhiEvent.add(fieldVal);
        }

        return siddhiEvent;
    }

    /**
     * Thread group whose uncaught-exception handler sets a shared flag, so that the thread waiting
     * in persistRestoreHelper can see after join that the wrapper thread died.
     */
    public class ExceptionHandleThreadGroup extends ThreadGroup {
        private final AtomicBoolean recordException;

        public ExceptionHandleThreadGroup(AtomicBoolean recordException) {
            super("exception-handle-group");
            this.recordException = recordException;
        }

        /**
         * Replaces the default handler: the exception is logged and flagged, and is not rethrown
         * to the waiting thread.
         */
        @SuppressWarnings("NullableProblems")
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            LOG.error("Exception in Thread", e);
            recordException.set(true);
        }
    }

    /**
     * Selects which of the two Siddhi state operations persistRestoreHelper runs on the wrapper
     * thread.
     */
    private enum RestoreHelperOp {
        PERSIST,
        RESTORE;
    }

    /**
     * Runs the persist or restore on its own thread with the larger stack and waits for it to
     * finish. Returns the restored revision, or null for a persist or a failed restore. Throws
     * when the thread died from an uncaught exception or the wait for it was interrupted.
     */
    private String persistRestoreHelper(SiddhiAppRuntime runtime, RestoreHelperOp type) throws EventProcessorException {
        // One-element array used to return the restored revision from the anonymous thread; join
        // makes the write visible to the caller.
        final String[] result = new String[1];
        final AtomicBoolean gotException = new AtomicBoolean(false);
        final ExceptionHandleThreadGroup myThreadGroup = new ExceptionHandleThreadGroup(gotException);
        // Created in the exception-recording group with the larger stack size, so an uncaught
        // exception sets gotException.
        final Thread persistWrapperThread = new Thread(myThreadGroup, null, "Siddhi wrapper", SIDDHI_THREAD_STACK_SIZE) {
            @Override
            public void run() {
                switch (type) {
                    case PERSIST -> {
                        // save state of our Siddhi App
                        final PersistenceReference persistenceReference = runtime.persist();

                        // block until the state has been written, giving up after the timeout
                        final long timeout = 10;
                        final TimeUnit unit = TimeUnit.SECONDS;
                        try {
                            // Waits up to ten seconds for the full state to be written. Interrupts
                            // and execution failures are only logged, so a failed persist does not
                            // fail the run.
                            persistenceReference.getFullStateFuture().get(timeout, unit); // waiting for operation to complete.
                        } catch (InterruptedException e) {
                            LOG.warn("Received interrupt while persisting Siddhi state");
                        } catch (ExecutionException e) {
                            LOG.error("Could not persist Siddhi state", e);
                        } catch (TimeoutException e) {
                            LOG.error("Could not persist Siddhi state within {} {}", timeout, unit.toString().toLowerCase(Locale.ROOT));
                            // On timeout the pending write is cancelled, and the run continues
                            // without the new revision.
                            persistenceReference.getFullStateFuture().cancel(true);
                        }
                    }
                    case RESTORE -> {
                        try {
                            // The restored revision is only logged by the caller.
                            result[0] = runtime.restoreLastRevision();
                        } catch (CannotRestoreSiddhiAppStateException e) {
                            LOG.error("Failed to restore Siddhi state. Wiping all revisions", e);
                            // On a restore error all stored revisions are deleted, so the app
                            // starts with empty state and result stays null.
                            runtime.clearAllRevisions();
                        }
                    }
                    default -> LOG.error("RestoreHelper with unknown type {}", type);
                }
            }
        };
        persistWrapperThread.start();

        try {
            // The caller blocks until the wrapper thread ends; an interrupt while waiting fails
            // the run with the interrupt flag set again.
            persistWrapperThread.join();
        } catch (InterruptedException e) {
            LOG.error("Siddhi wrapper interrupted", e);
            Thread.currentThread().interrupt();
            throw new EventProcessorException("Interrupted while waiting for Siddhi wrapper thread", false, eventDefinition);
        }
        // The thread died from an uncaught exception. For a restore, the stored revisions are
        // wiped first; either way the run fails.
        if (gotException.get()) {
            if (type == RestoreHelperOp.RESTORE) {
                LOG.error("Failed to restore Siddhi state. Wiping all revisions");
                runtime.clearAllRevisions();
            }
            throw new EventProcessorException("Caught unrecoverable exception in persistence Thread", false, eventDefinition);
        }
        return result[0];
    }

    /**
     * The config must be a CorrelationEventProcessorConfig or a
     * SigmaCorrelationEventProcessorConfig; any other type fails the cast below with a
     * ClassCastException.
     */
    public static Optional<EventProcessorSchedulerConfig> toJobSchedulerConfig(
            EventDefinition eventDefinition,
            EventProcessorConfig config,
            JobSchedulerClock clock
    ) {
        final DateTime now = clock.nowUTC();
        final JobSchedule schedule;
        final EventProcessorParametersWithTimerange parameters;

        final long executeEveryMs;
        final AbsoluteRange timerange;

        final boolean useCronScheduling;
        final String cronTimezone;
        final String cronExpression;
        final long searchWithinMs;
        final boolean isSigmaCorrelation;
        // Both config kinds provide the same scheduling values; the flag only decides which
        // parameters type is built later.
        if (config instanceof CorrelationEventProcessorConfig correlationEventProcessorConfig) {
            useCronScheduling = correlationEventProcessorConfig.useCronScheduling();
            cronTimezone = correlationEventProcessorConfig.cronTimezone();
            cronExpression = correlationEventProcessorConfig.cronExpression();
            searchWithinMs = correlationEventProcessorConfig.searchWithinMs();
            executeEveryMs = correlationEventProcessorConfig.executeEveryMs();
            isSigmaCorrelation = false;
        } else {
            final SigmaCorrelationEventProcessorConfig sigmaCorrelationEventProcessorConfig = (SigmaCorrelationEventProcessorConfig) config;
            useCronScheduling = sigmaCorrelationEventProcessorConfig.useCronScheduling();
            cronTimezone = sigmaCorrelationEventProcessorConfig.cronTimezone();
            cronExpression = sigmaCorrelationEventProcessorConfig.cronExpression();
            searchWithinMs = sigmaCorrelationEventProcessorConfig.searchWithinMs();
            executeEveryMs = sigmaCorrelationEventProcessorConfig.executeEveryMs();
            isSigmaCorrelation = true;
        }

        // With cron, the first window ends at the next fire time and spans searchWithinMs back.
        // For example, a next fire time of 12:05 with 300000 ms gives 12:00 to 12:05. If no next
        // time can be calculated, now is used.
        if (useCronScheduling) {
            final CronJobSchedule cronJobSchedule = CronJobSchedule.builder()
                    .timezone(cronTimezone)
                    .cronExpression(cronExpression)
                    .build();

            final DateTime nextTime = cronJobSchedule.calculateNextTime(now, now, clock).orElse(now);
            schedule = cronJobSchedule;
            timerange = AbsoluteRange.create(nextTime.minus(searchWithinMs), nextTime);
        } else {
            // With interval scheduling the first window is the last executeEveryMs ending now. For
            // example, with now 12:00:00 and 60000 ms it is 11:59:00 to 12:00:00.
            schedule = IntervalJobSchedule.builder()
                    .interval(executeEveryMs)
                    .unit(TimeUnit.MILLISECONDS)
                    .build();

            timerange = AbsoluteRange.create(now.minus(executeEveryMs), now);
        }

        // Sigma correlation configs get Sigma parameters, and all others get the plain correlation
        // parameters, each holding the computed timerange.
        parameters = isSigmaCorrelation ?
                SigmaCorrelationEventProcessorParameters.builder().timerange(timerange).build() :
                CorrelationEventProcessorParameters.Builder.create().timerange(timerange).build();

        // Window size and hop both come from executeEveryMs, even with cron, where the first
        // timerange instead spans searchWithinMs.
        final EventProcessorExecutionJob.Config jobDefinitionConfig = EventProcessorExecutionJob.Config.builder()
                .eventDefinitionId(eventDefinition.id())
                .processingWindowSize(executeEveryMs)
                .processingHopSize(executeEveryMs)
                .parameters(parameters)
                .isCron(useCronScheduling)
                .build();

        // Always present; the Optional return type gives no empty case here.
        return Optional.of(EventProcessorSchedulerConfig.create(jobDefinitionConfig, schedule));
    }

    /**
     * Runs every check and adds each failure under its field key rather than stopping at the
     * first, so one result can report several errors.
     */
    public static ValidationResult validateConfig(CorrelationEventProcessorConfig config) {
        final var result = new ValidationResult();

        if (config.sources().isEmpty()) {
            result.addError(FIELD_SOURCES, "Correlation sources cannot be empty.");
        }

        if (config.searchWithinMs() <= 0) {
            result.addError(FIELD_SEARCH_WITHIN_MS, "Correlation search_within_ms must be greater than 0.");
        }

        if (config.executeEveryMs() <= 0) {
            result.addError(FIELD_EXECUTE_EVERY_MS, "Correlation execute_every_ms must be greater than 0.");
        }

        if (config.useCronScheduling()) {
            // A null or empty expression is reported only when cron scheduling is on; otherwise
            // the expression is not checked at all.
            if (config.cronExpression() == null || config.cronExpression().isEmpty()) {
                result.addError(FIELD_CRON_EXPRESSION, "Cron expression must not be empty when using cron scheduling");
            } else {
                try {
                    // Any exception from the syntax check becomes an error whose text is the
                    // exception message.
                    CronUtils.validateExpression(config.cronExpression());
                } catch (Exception e) {
                    result.addError(FIELD_CRON_EXPRESSION, e.getMessage());
                }
            }
        }

        validateRules(config, result);

        return result;
    }

    private static void validateRules(CorrelationEventProcessorConfig config, ValidationResult result) {
        // Returns early because the first and last rule checks below need at least one element.
        if (config.rules().isEmpty()) {
            result.addError(FIELD_RULES, "Correlation rules cannot be empty.");
            return;
        }

        // check that the chain does not start with a negated rule and does not end with a "not_and" rule
        final CorrelationRule first = config.rules().get(0);
        // A chain whose first rule is negated is rejected.
        if (first.isNotRule()) {
            result.addError(FIELD_RULES, "Correlation chain cannot start with a negated rule");
        }
        final CorrelationRule last = Iterables.getLast(config.rules());
        // The last rule's state logic must not be NOT_AND, since nothing follows it.
        if (last.stateLogic() == CorrelationRule.StateLogic.NOT_AND) {
            result.addError(FIELD_RULES, "Correlation chain cannot terminate with a \"not_and\" rule");
        }

        // Each rule then checks itself against the whole config, adding its errors to the same
        // result.
        for (final CorrelationRule rule : config.rules()) {
            rule.validate(config, result);
        }
    }
}
