/*
 * Copies log messages and events into the investigation streams and reads them back. To copy, each
 * message's streams are replaced with the target stream and the messages are bulk-indexed into
 * that stream's write index alias. To read, the service runs `_id` queries over all time, filtered
 * to one stream. The investigation stream ids come from cluster config and are read once, on first
 * use. When one id has copies in several indices, the copy in the index whose name ends in the
 * highest number usually wins. Event reads also drop events whose `source_streams` the caller may
 * not read.
 */
package org.zennoren.plugins.securityapp.investigations.index;

import com.codahale.metrics.Meter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.migrations.InvestigationEventsStreamConfig;
import org.zennoren.plugins.securityapp.migrations.InvestigationMessagesStreamConfig;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.indexer.messages.IndexingError;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.MessagesAdapter;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.indexer.results.ResultMessageFactory;
import org.graylog2.indexer.searches.Searches;
import org.graylog2.indexer.searches.SearchesConfig;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.shared.security.RestPermissions;
import org.graylog2.streams.StreamService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class InvestigationIndexService {
    private static final Logger LOG = LoggerFactory.getLogger(InvestigationIndexService.class);
    /**
     * Memoized, so cluster config is read on the first get() and that stream id is cached for the
     * life of the service; later config changes are not seen.
     */
    private final Supplier<String> messageStreamId;
    private final Supplier<String> eventStreamId;
    private final StreamService streamService;
    private final Searches searches;
    private final MessagesAdapter messagesAdapter;
    private final ResultMessageFactory resultMessageFactory;
    private final ObjectMapper objectMapper;
    /**
     * Caps how many ids getUniqueLogMessagesForIds and getUniqueEventsForIds query; ids beyond the
     * cap are dropped, not paged.
     */
    private final int evidenceQueryLimit;

    @Inject
    public InvestigationIndexService(ClusterConfigService clusterConfigService,
                                     StreamService streamService,
                                     Searches searches,
                                     MessagesAdapter messagesAdapter,
                                     ResultMessageFactory resultMessageFactory,
                                     ObjectMapper objectMapper,
                                     @Named("investigations_evidence_query_limit") int evidenceQueryLimit) {
        this.messageStreamId = Suppliers.memoize(() -> clusterConfigService.get(InvestigationMessagesStreamConfig.class).streamId());
        this.eventStreamId = Suppliers.memoize(() -> clusterConfigService.get(InvestigationEventsStreamConfig.class).streamId());
        this.streamService = streamService;
        this.searches = searches;
        this.messagesAdapter = messagesAdapter;
        this.resultMessageFactory = resultMessageFactory;
        this.evidenceQueryLimit = evidenceQueryLimit;
        // Works on a copy, so the injected mapper keeps its settings. Ignoring unknown properties
        // lets convertValue turn a stored field map into an EventDto even when the map has fields
        // EventDto does not declare.
        this.objectMapper = objectMapper.copy()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public IndexingResults indexLogs(Set<Investigation> investigations, Set<ResultMessage> logs) {
        // The passed ResultMessages are changed in place: their streams are replaced with the
        // investigation messages stream.
        return indexMessages(investigations, logs, messageStreamId.get());
    }

    public IndexingResults indexEvents(Set<Investigation> investigations, Set<ResultMessage> events) {
        return indexMessages(investigations, events, eventStreamId.get());
    }

    /**
     * The event is tagged with the default events stream and parsed into a ResultMessage. Its
     * streams are then replaced with the investigation events stream, and indexMessages sets the
     * same stream again.
     */
    public IndexingResults indexEvent(Investigation investigation, Event event) {
        ResultMessage eventMessage = getMessageFromEvent(event);
        addStreamToMessage(eventMessage, eventStreamId.get());
        return indexEvents(Set.of(investigation), Set.of(eventMessage));
    }

    public IndexingResults indexSecurityEvent(Investigation investigation, SecurityEvent securityEvent) {
        return indexEvent(investigation, Event.fromDto(securityEvent.event()));
    }

    /**
     * The stream lookup picks the highest-numbered index copy. The fallback fetches by id from the
     * given index, and any failure there counts as not found, which becomes a JAX-RS
     * NotFoundException.
     */
    public ResultMessage getValidLog(String messageId, String index) {
        var message = getMessageByIdAndStream(messageId, messageStreamId.get());

        // fall back to looking the message up in its original index
        if (message.isEmpty()) {
            message = getMessageByIdAndIndex(messageId, index);
        }

        return message.orElseThrow(() -> new NotFoundException(f("Unable to find log %s.", messageId)));
    }

    public List<ResultMessage> getValidEvents(final Set<String> eventIds, final Subject subject) {
        // Events already copied to the investigation events stream are read from there first.
        final var validEvents = new ArrayList<>(getMessagesByIds(eventIds, eventStreamId.get()));

        // These ids are collected before the permission filter, so an event that is already copied
        // but forbidden is not fetched again from the default events stream. Example: ids {a,b,c},
        // where a and b are in the investigation stream and b is forbidden; this leaves [a], and
        // only c is searched in the default stream.
        final var managedEventIds = validEvents.stream()
                .map(e -> e.getMessage().getId())
                .toList();
        validEvents.removeIf(e -> !containsOnlyPermittedStreams(e, subject));

        final var newEventIds = new HashSet<>(eventIds);
        managedEventIds.forEach(newEventIds::remove);

        final var newEvents = getMessagesByIds(newEventIds, Stream.DEFAULT_EVENTS_STREAM_ID);

        for (var event : newEvents) {
            if (containsOnlyPermittedStreams(event, subject)) {
                validEvents.add(event);
            }
        }

        return validEvents;
    }

    public List<ResultMessage> getLogMessagesByIds(final Set<String> messageIds) {
        return getMessagesByIds(messageIds, messageStreamId.get());
    }

    /**
     * Returns one Optional per entry, in the same order and length as evidenceLogs, so callers can
     * match results by position. All ids share one batched OR query on the messages stream; misses
     * are then fetched one by one from their recorded index.
     */
    public List<Optional<ResultMessage>> getLogsForEvidence(final List<EvidenceLog> evidenceLogs) {
        if (evidenceLogs.isEmpty()) {
            return List.of();
        }

        final var results = new ArrayList<Optional<ResultMessage>>();
        // Ids are deduplicated, so the query and its limit count each id once; repeated evidence
        // entries still each get their own slot.
        final Set<String> allIds = evidenceLogs.stream().map(EvidenceLog::id).collect(Collectors.toSet());

        final var query = allIds.stream()
                .map(id -> "_id:" + id)
                .collect(Collectors.joining(" OR "));

        final var fromStream = searches.search(getSearchesConfig(query, messageStreamId.get(), allIds.size())).getResults();

        final var streamMessagesById =
                fromStream.stream().collect(Collectors.toMap(rm -> rm.getMessage().getId(), rm -> rm, (a, b) -> a));

        for (var log : evidenceLogs) {
            final var fromStreamMsg = streamMessagesById.get(log.id());

            if (fromStreamMsg != null) {
                results.add(Optional.of(fromStreamMsg));
                continue;
            }
            results.add(Optional.empty());
        }

        // Second pass: any failure in the direct index lookup leaves that slot empty.
        for (int i = 0; i < evidenceLogs.size(); i++) {
            if (results.get(i).isEmpty()) {
                final var log = evidenceLogs.get(i);
                final var fromOriginal = getMessageByIdAndIndex(log.id(), log.index());
                results.set(i, fromOriginal);
            }
        }

        return results;
    }

    public List<ResultMessage> getUniqueLogMessagesForIds(final Set<String> ids) {
        // Limiting a Set's stream keeps whichever ids come first in iteration order. With a limit
        // of 100 and 150 ids, 50 arbitrary ids are left out.
        final var limitedIds = ids.stream().limit(evidenceQueryLimit).collect(Collectors.toSet());
        return getUniqueMessagesByIds(limitedIds, messageStreamId.get());
    }

    public List<EventDto> getEventsByIds(final Set<String> eventIds) {
        return getMessagesByIds(eventIds, eventStreamId.get()).stream()
                .map(e -> objectMapper.convertValue(e.getMessage().getFields(), EventDto.class))
                .toList();
    }

    public List<EventDto> getUniqueEventsForIds(final Set<String> ids, final Subject subject) {
        // Copies whose source_streams the subject cannot fully read are dropped before conversion
        // to EventDto.
        final var limitedIds = ids.stream().limit(evidenceQueryLimit).collect(Collectors.toSet());
        return getUniqueMessagesByIds(limitedIds, eventStreamId.get()).stream()
                .filter(e -> containsOnlyPermittedStreams(e, subject))
                .map(e -> objectMapper.convertValue(e.getMessage().getFields(), EventDto.class))
                .toList();
    }

    /**
     * An empty message set returns early, without loading the stream. Investigation ids are used
     * only in log text. A missing stream found by addStreamToMessage, which runs before the try,
     * reaches the caller. Any exception from index is instead turned into a result with no
     * successes and one Unknown error per message.
     */
    private IndexingResults indexMessages(Set<Investigation> investigations,
                                          Set<ResultMessage> messages,
                                          String stream) {
        if (messages.isEmpty()) {
            return IndexingResults.empty();
        }

        Set<Indexable> messagesToIndex = new HashSet<>();
        final var investigationIds = investigations.stream().map(Investigation::id).collect(Collectors.toSet());

        for (ResultMessage message : messages) {
            messagesToIndex.add(addStreamToMessage(message, stream));
        }

        try {
            final var results = index(stream, messagesToIndex);

            if (!results.errors().isEmpty()) {
                LOG.warn(f("A problem occurred adding evidence for investigations %s to investigations stream ID [%s]. Errors: %s.",
                        investigationIds,
                        stream,
                        results.errors()));
            }

            return results;

        } catch (Exception e) {
            LOG.warn(f("Unable to add evidence for investigations %s to investigations stream ID [%s].",
                    investigationIds,
                    stream), e);

            return IndexingResults.create(
                    List.of(),
                    messagesToIndex.stream()
                            .map(m -> IndexingError.create(m, stream, IndexingError.Type.Unknown, e.getMessage()))
                            .toList()
            );
        }
    }

    /**
     * Mutates the Message that getMessage() returned and returns that same object.
     */
    public Message addStreamToMessage(ResultMessage message, String streamId) {
        Message enrichedMessage = message.getMessage();
        addStreamToMessage(enrichedMessage, streamId);
        return enrichedMessage;
    }

    private void addStreamToMessage(Message message, String streamId) {
        try {
            // removes all existing streams so only the desired investigation stream remains
            new HashSet<>(message.getStreams()).forEach(message::removeStream);

            message.removeField("streams");

            // If loading fails here, the message has already lost its streams.
            message.addStream(streamService.load(streamId));
        } catch (org.graylog2.database.NotFoundException e){
            throw new NotFoundException("Unable to find investigation stream.");
        }
    }

    /**
     * Every id in source_streams must pass a permission check built from STREAMS_READ, a colon and
     * the id. An empty list passes.
     */
    private boolean containsOnlyPermittedStreams(final ResultMessage event, final Subject subject) {
        for (var sourceStream : (List<String>) event.getMessage().getField("source_streams")) {
            if (!subject.isPermitted(String.join(":", RestPermissions.STREAMS_READ, sourceStream))) {
                return false;
            }
        }

        return true;
    }

    private Optional<ResultMessage> getMessageByIdAndStream(String id, String streamId) {
        final var query = "_id:" + id;
        // Folds over all copies found; comparing the first copy with itself leaves it unchanged.
        // Example: copies in x_3 and x_7 give the x_7 copy.
        final var results = searches.search(getSearchesConfig(query, streamId, 0)).getResults();

        if (results.isEmpty()) {
            return Optional.empty();
        }

        ResultMessage message = results.get(0);

        for (var result : results) {
            message = getHighestIndex(message, result);
        }

        return Optional.of(message);
    }

    // looks the message up directly in the given index
    private Optional<ResultMessage> getMessageByIdAndIndex(String id, String index) {
        try {
            // Any exception, including a missing document or index, yields empty.
            return Optional.of(messagesAdapter.get(id, index));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * For ids {a,b} the query is "_id:a OR _id:b", and the limit equals the id count. Results come
     * back already deduplicated per id.
     */
    public List<ResultMessage> getMessagesByIds(final Set<String> ids, final String streamId) {
        if (ids.isEmpty()) {
            return List.of();
        }

        final var query = ids.stream()
                .map(id -> "_id:" + id)
                .collect(Collectors.joining(" OR "));

        return getUniqueMessages(searches.search(getSearchesConfig(query, streamId, ids.size())).getResults());
    }

    private List<ResultMessage> getUniqueMessagesByIds(final Set<String> ids, final String streamId) {
        final var rawResults = getMessagesByIds(ids, streamId);
        return getUniqueMessages(rawResults);
    }

    // join duplicates with the most recent copy
    private List<ResultMessage> getUniqueMessages(final List<ResultMessage> rawMessages) {
        final var unique = new HashMap<String, ResultMessage>();

        for (var result : rawMessages) {
            if (!unique.containsKey(result.getMessage().getId())) {
                unique.put(result.getMessage().getId(), result);
            } else {
                final var latest = getHighestIndex(result, unique.get(result.getMessage().getId()));
                unique.put(latest.getMessage().getId(), latest);
            }
        }

        return new ArrayList<>(unique.values());
    }

    /**
     * Documents go to the write index alias of the stream's index set. A failed bulk call is
     * logged and rethrown wrapped in a RuntimeException, which indexMessages catches.
     */
    private IndexingResults index(String streamId, Set<Indexable> documents) {
        final IndexSet indexSet;

        try {
            indexSet = streamService.load(streamId).getIndexSet();
        } catch (org.graylog2.database.NotFoundException e){
            throw new NotFoundException("Unable to find investigation stream.");
        }

        final List<IndexingRequest> requestList = documents.stream()
                .map(d -> IndexingRequest.create(indexSet.getWriteIndexAlias(), d))
                .toList();

        try {
            return messagesAdapter.bulkIndex(requestList);
        } catch (Exception e) {
            LOG.error("Couldn't bulk index " + documents.size() + " messages.", e);
            throw new RuntimeException(e);
        }
    }

    private SearchesConfig getSearchesConfig(String query, String streamId, int limit) {
        // Searches all time, restricted to one stream. With offset 0, only the first `limit` hits
        // are returned.
        return SearchesConfig.builder()
                .query(query)
                .range(RelativeRange.allTime())
                .filter("streams:" + streamId)
                .limit(limit)
                .offset(0)
                .build();
    }

    /**
     * Supplies the index name given to the ResultMessage built from an event. Any failure falls
     * back to a fixed name.
     */
    private String getCurrentEventsIndex(){
        try {
            return streamService.load(Stream.DEFAULT_EVENTS_STREAM_ID).getIndexSet().getNewestIndex();
        } catch (Exception e){
            // defaulting to this in case it doesn't exist for any reason
            return "default_events_index_prefix";
        }
    }

    private ResultMessage getMessageFromEvent(Event event) {
        // Mutates the event before serialization, so the stored document lists the default events
        // stream.
        event.addStream(Stream.DEFAULT_EVENTS_STREAM_ID);
        return resultMessageFactory.parseFromSource(event.getId(), getCurrentEventsIndex(), event.toElasticSearchObject(objectMapper, new Meter()));
    }

    /**
     * If the numbers tie or both fail to parse, m2 is returned.
     */
    private ResultMessage getHighestIndex(ResultMessage m1, ResultMessage m2) {
        if (extractIndexNumber(m1.getIndex()) > extractIndexNumber(m2.getIndex())) {
            return m1;
        }
        return m2;
    }

    // gets the number suffix from the index
    private int extractIndexNumber(String index) {
        try {
            final var numString = index.substring(index.lastIndexOf("_") + 1).trim();
            return Integer.parseInt(numString);
        } catch (Exception e) {
            LOG.warn(f("Error parsing index number for [%s].", index), e);
            return -1;
        }
    }
}
