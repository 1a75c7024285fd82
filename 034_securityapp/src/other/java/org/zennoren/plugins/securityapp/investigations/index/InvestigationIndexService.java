/*
 * Attaches log messages and events to investigations by indexing copies of them into two dedicated
 * streams. The stream IDs are read from cluster config on every call. Writes go through
 * `indexMessages`, which tags each message with `addInvestigationFields` and bulk-indexes it into
 * the stream's index set. Reads search the stream over all time by ID or investigation ID. Where
 * one document has copies in several indices, the copy with the highest numeric index suffix wins.
 * Most event reads drop anything whose `source_streams` the subject may not read. Removal strips
 * IDs and re-indexes, or deletes the document once no investigation remains.
 */
package org.zennoren.plugins.securityapp.investigations.index;

import com.codahale.metrics.Meter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.migrations.InvestigationEventsStreamConfig;
import org.zennoren.plugins.securityapp.migrations.InvestigationMessagesStreamConfig;
import org.graylog2.indexer.IndexSet;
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
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.streams.StreamService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches and updates underlying messages and events on an Investigation's stream-backed Evidence.
 */
public class InvestigationIndexService {

    private static final Logger LOG = LoggerFactory.getLogger(InvestigationIndexService.class);
    /**
     * These field names are written by `addInvestigationFields` and also used in search queries.
     * Renaming them would hide documents that were already indexed.
     */
    public static final String ORIGINAL_INDEX_FIELD = "original_index";
    public static final String INVESTIGATION_IDS_FIELD = "investigation_ids";

    private final ClusterConfigService clusterConfigService;
    private final StreamService streamService;
    private final Searches searches;
    private final MessagesAdapter messagesAdapter;
    private final ResultMessageFactory resultMessageFactory;
    private final InvestigationsAdapterProvider investigationsAdapterProvider;
    private final ObjectMapper objectMapper;

    @Inject
    public InvestigationIndexService(ClusterConfigService clusterConfigService,
                                     StreamService streamService,
                                     Searches searches,
                                     MessagesAdapter messagesAdapter,
                                     ResultMessageFactory resultMessageFactory,
                                     InvestigationsAdapterProvider investigationsAdapterProvider,
                                     ObjectMapper objectMapper) {
        this.clusterConfigService = clusterConfigService;
        this.streamService = streamService;
        this.searches = searches;
        this.messagesAdapter = messagesAdapter;
        this.resultMessageFactory = resultMessageFactory;
        this.investigationsAdapterProvider = investigationsAdapterProvider;
        // The injected mapper is copied so that adding the Joda module and relaxing unknown
        // properties does not change the shared instance. Unknown properties are ignored so that
        // extra stored fields, such as the two constants above, do not break conversion to
        // `EventDto`.
        this.objectMapper = objectMapper.copy().registerModule(new JodaModule());
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    // Adds the logs to the investigation(s)
    public IndexingResults indexLogs(Set<Investigation> investigations, Set<ResultMessage> logs) {
        return indexMessages(investigations, logs, getMessagesStreamId());
    }

    // Adds the events to the investigation(s)
    public IndexingResults indexEvents(Set<Investigation> investigations, Set<ResultMessage> events) {
        return indexMessages(investigations, events, getEventsStreamId());
    }

    // Adds a single event to the investigation
    public IndexingResults indexEvent(Investigation investigation, Event event) {
        // `indexEvents` runs `addInvestigationFields` again on the same message. The IDs are
        // merged through a `HashSet`, so the investigation ID added here is not listed twice.
        ResultMessage eventMessage = getMessageFromEvent(event);
        addInvestigationFields(eventMessage, Set.of(investigation.id()), getEventsStreamId());
        return indexEvents(Set.of(investigation), Set.of(eventMessage));
    }

    /**
     * Prefers the copy already in the messages stream, but only if its `original_index` equals the
     * requested index. Otherwise it reads the message straight from that index. If both lookups
     * fail, a 404 `NotFoundException` is thrown.
     */
    public ResultMessage getValidLog(String messageId, String index) {
        Optional<ResultMessage> message = getMessageByIdAndStream(messageId, getMessagesStreamId());
        if (message.isEmpty() || !message.get().getMessage().getField(ORIGINAL_INDEX_FIELD).equals(index)) {
            message = getMessageByIdAndIndex(messageId, index);
        }

        return message.orElseThrow(() -> new NotFoundException(StringUtils.f("Unable to find log %s.", messageId)));
    }

    public List<ResultMessage> getValidEvents(List<String> eventIds, Subject subject) {
        // `managedEventIds` is taken before the permission filter. A managed but forbidden event
        // is therefore removed here and not looked up again in the second stream.
        List<ResultMessage> validEvents = new ArrayList<>(getMessagesByIds(eventIds, getEventsStreamId()));
        List<String> managedEventIds = validEvents.stream().map(e -> e.getMessage().getId()).toList();
        validEvents.removeIf(e -> !containsOnlyPermittedStreams(e, subject));

        // Example: `eventIds` [a,b,c] with only a managed gives `newEventIds` [b,c]. `removeAll`
        // drops every occurrence of each managed ID.
        List<String> newEventIds = new ArrayList<>(eventIds);
        newEventIds.removeAll(managedEventIds);
        // Events not yet in the investigations stream are looked up in the default events stream
        List<ResultMessage> newEvents = getMessagesByIds(newEventIds, "000000000000000000000002");
        // Events fetched from the default stream go through the permission filter here.
        for (ResultMessage event : newEvents) {
            if (containsOnlyPermittedStreams(event, subject)) {
                validEvents.add(event);
            }
        }

        return validEvents;
    }

    public Set<EvidenceLog> getLogsForInvestigation(String investigationId) {
        // Each `EvidenceLog` records the index holding the investigation-stream copy
        // (`m.getIndex()`), not the `original_index` field.
        List<ResultMessage> messages = getMessagesForInvestigation(investigationId, getMessagesStreamId());
        return messages.stream().map((m ->
                EvidenceLog.builder()
                        .id(m.getMessage().getId())
                        .index(m.getIndex())
                        .build()
        )).collect(Collectors.toSet());
    }

    public List<ResultMessage> getLogMessagesForInvestigation(String investigationId) {
        return getMessagesForInvestigation(investigationId, getMessagesStreamId());
    }

    public List<ResultMessage> getUniqueLogMessagesForIds(List<String> ids) {
        return getUniqueMessagesByIds(ids, getMessagesStreamId());
    }

    /**
     * Returns only IDs of events whose source streams are all readable by the subject.
     */
    public Set<String> getEventIdsForInvestigation(String investigationId, Subject subject) {
        return getMessagesForInvestigation(investigationId, getEventsStreamId()).stream()
                .filter(e -> containsOnlyPermittedStreams(e, subject))
                .map(e -> e.getMessage().getId())
                .collect(Collectors.toSet());
    }

    public List<EventDto> getEventsForInvestigation(String investigationId, Subject subject) {
        return getMessagesForInvestigation(investigationId, getEventsStreamId()).stream()
                .filter(e -> containsOnlyPermittedStreams(e, subject))
                .map((e) -> objectMapper.convertValue(e.getMessage().getFields(), EventDto.class))
                .toList();
    }

    /**
     * Unlike the overload above, this one applies no permission filter.
     */
    public List<EventDto> getEventsForInvestigation(String investigationId) {
        return getMessagesForInvestigation(investigationId, getEventsStreamId()).stream()
                .map((e) -> objectMapper.convertValue(e.getMessage().getFields(), EventDto.class))
                .toList();
    }

    public List<EventDto> getUniqueEventsForIds(List<String> ids, Subject subject) {
        // Duplicates are removed by message ID before the permission filter, keeping the
        // highest-index copy of each event.
        return getUniqueMessagesByIds(ids, getEventsStreamId()).stream()
                .filter(e -> containsOnlyPermittedStreams(e, subject))
                .map((e) -> objectMapper.convertValue(e.getMessage().getFields(), EventDto.class))
                .toList();
    }

    /*
        Removes the Investigation from all LOGS that are linked to the specified stream. If there are no
        stream-backed investigations linked to the LOG, the whole message is deleted.
     */
    public void removeLogFromInvestigations(Collection<Investigation> investigations, String messageId) {
        removeEvidenceFromInvestigations(investigations, messageId, getMessagesStreamId());
    }

    public void removeEventFromInvestigations(Collection<Investigation> investigations, String eventId) {
        removeEvidenceFromInvestigations(investigations, eventId, getEventsStreamId());
    }

    /**
     * Example: the stored `investigation_ids` is [i1,i2]. Removing i1 re-indexes the document with
     * [i2]. Removing both deletes it from every managed index of the stream.
     */
    private void removeEvidenceFromInvestigations(Collection<Investigation> investigations, String messageId, String streamId) {
        List<String> investigationsToRemove = investigations.stream().map(Investigation::id).toList();

        // When several copies exist, this uses the one with the highest index number.
        Optional<ResultMessage> existingMessage = getMessageByIdAndStream(messageId, streamId);
        if (existingMessage.isEmpty()) {
            // We can't update the message id if it can't be located. No error should be produced--
            // do nothing and log a warning.
            LOG.warn(StringUtils.f("Unable to find evidence with ID [%s] for investigations %s.", messageId, investigationsToRemove));
            return;
        }

        Message updatedMessage = existingMessage.get().getMessage();
        ArrayList<String> investigationIds = (ArrayList<String>) updatedMessage.getField(INVESTIGATION_IDS_FIELD);
        // Any failure, including the `NotFoundException` from stream loading or a failed bulk
        // index, is only logged. The caller never sees an error.
        try {
            investigationIds.removeAll(investigationsToRemove);

            // If there are other investigation IDs attached to the evidence, re-index the evidence with the
            // current investigation removed from the list. If no investigations remain, delete the document.
            if (investigationIds.size() > 0) {
                updatedMessage.addField(INVESTIGATION_IDS_FIELD, investigationIds);
                IndexingResults results = index(streamId, Set.of(updatedMessage));

                if (!results.errors().isEmpty()) {
                    LOG.warn(StringUtils.f("A problem occurred removing evidence from investigations %s to investigations stream ID [%s]. Errors: %s.",
                            investigationIds, streamId, results.errors()));
                }
            } else {
                deleteMessageForStream(messageId, streamId);
            }
        } catch (Exception e) {
            LOG.warn(StringUtils.f("Unable to remove evidence with ID [%s] for investigations %s.",
                    messageId, investigationsToRemove), e);
        }
    }

    /*
        Indexes the message into the specified stream.
     */
    private IndexingResults indexMessages(Set<Investigation> investigations, Set<ResultMessage> messages, String stream) {
        // An empty message set returns before the stream is loaded, so a missing stream causes no
        // error in that case.
        if (messages.isEmpty()) {
            return IndexingResults.empty();
        }

        // Add investigation fields
        Set<Indexable> messagesToIndex = new HashSet<>();
        Set<String> investigationIds = investigations.stream().map(Investigation::id).collect(Collectors.toSet());
        for (ResultMessage message : messages) {
            messagesToIndex.add(addInvestigationFields(message, investigationIds, stream));
        }

        try {
            // `index` rethrows bulk failures as `RuntimeException`. That exception is caught
            // below.
            IndexingResults results = index(stream, messagesToIndex);

            if (!results.errors().isEmpty()) {
                LOG.warn(StringUtils.f("A problem occurred adding evidence for investigations %s to investigations stream ID [%s]. Errors: %s.",
                        investigationIds, stream, results.errors()));
            }

            return results;
        } catch (Exception e) {
            LOG.warn(StringUtils.f("Unable to add evidence for investigations %s to investigations stream ID [%s].",
                    investigationIds, stream), e);

            // On an exception, every message is reported as an `Unknown` indexing error carrying
            // the exception text. Callers always get a result object, never an exception.
            return IndexingResults.create(List.of(),
                    messagesToIndex.stream().map(m -> IndexingError.create(m, stream, IndexingError.Type.Unknown, e.getMessage())).toList());
        }
    }

    @VisibleForTesting
    public Message addInvestigationFields(ResultMessage message, Set<String> newInvestigationIds, String streamId) {
        Message enrichedMessage = message.getMessage();

        // Add the new investigations to the list of associated investigations.
        Set<String> allInvestigationIds = new HashSet<>(newInvestigationIds);
        if (enrichedMessage.hasField(INVESTIGATION_IDS_FIELD)) {
            allInvestigationIds.addAll((List<String>) enrichedMessage.getField(INVESTIGATION_IDS_FIELD));
        }

        // Update the fields
        enrichedMessage.addField(INVESTIGATION_IDS_FIELD, new ArrayList<>(allInvestigationIds));

        // This log may have been retrieved from the investigations stream and already contain a field
        // containing the original index value. If so, use the existing field.
        if (enrichedMessage.hasField(ORIGINAL_INDEX_FIELD)) {
            enrichedMessage.addField(ORIGINAL_INDEX_FIELD, enrichedMessage.getField(ORIGINAL_INDEX_FIELD));
        } else {
            enrichedMessage.addField(ORIGINAL_INDEX_FIELD, message.getIndex());
        }

        // Add the corresponding stream
        addStreamToMessage(enrichedMessage, streamId);
        return enrichedMessage;
    }

    /*
        Adds a stream to the message's record of streams.
     */
    private void addStreamToMessage(Message message, String streamId) {
        try {
            message.addStream(streamService.load(streamId));
        } catch (org.graylog2.database.NotFoundException e) {
            throw new jakarta.ws.rs.NotFoundException("Unable to find investigation stream.");
        }
    }

    /**
     * Each stream listed in `source_streams` must pass `streams:read:<streamId>`; the first denial
     * returns false. An empty list returns true.
     */
    private boolean containsOnlyPermittedStreams(ResultMessage event, Subject subject) {
        for (String sourceStream : (List<String>) event.getMessage().getField("source_streams")) {
            if (!subject.isPermitted(String.join(":", "streams:read", sourceStream))) {
                return false;
            }
        }
        return true;
    }

    private String getMessagesStreamId() {
        // Read from cluster config on each call rather than cached in a field.
        return clusterConfigService.get(InvestigationMessagesStreamConfig.class).streamId();
    }

    private String getEventsStreamId() {
        return clusterConfigService.get(InvestigationEventsStreamConfig.class).streamId();
    }

    private List<ResultMessage> getMessagesForInvestigation(String investigationId, String streamId) {
        // The ID is quoted with `quoteTerm`, so IDs with query syntax characters are matched as
        // one phrase.
        String query = INVESTIGATION_IDS_FIELD + ":" + quoteTerm(investigationId);
        return searches.search(getSearchesConfig(query, streamId)).getResults();
    }

    // This method is looking for exactly one message, so if there are multiple the highest index is returned.
    private Optional<ResultMessage> getMessageByIdAndStream(String id, String streamId) {
        String query = "_id:" + quoteTerm(id);
        List<ResultMessage> results = searches.search(getSearchesConfig(query, streamId)).getResults();

        if (results.isEmpty()) {
            return Optional.empty();
        }

        // Starting from the first result and folding with `getHighestIndex`, equal index numbers
        // let the later result win.
        ResultMessage message = results.get(0);
        for (ResultMessage result : results) {
            message = getHighestIndex(message, result);
        }

        return Optional.of(message);
    }

    /**
     * An `IOException` becomes an empty `Optional`, which `getValidLog` turns into its 404.
     */
    private Optional<ResultMessage> getMessageByIdAndIndex(String id, String index) {
        try {
            return Optional.of(messagesAdapter.get(id, index));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /*
        Returns a list of ResultMessages containing the full records of messages linked to the given ids. The list may contain
        duplicates or multiple copies of the same message in different indices. This search is an OR search,
        so only one matching id is required to retrieve the message.
     */
    private List<ResultMessage> getMessagesByIds(List<String> ids, String streamId) {
        if (ids.isEmpty()) {
            return List.of();
        }

        // Example: IDs [a,b] produce the query `_id:"a" OR _id:"b"`.
        String query = ids.stream()
                .map(id -> "_id:" + quoteTerm(id))
                .collect(Collectors.joining(" OR "));
        return searches.search(getSearchesConfig(query, streamId)).getResults();
    }

    private static String quoteTerm(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. Example: `a"b\c` becomes `"a\"b\\c"`.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /*
        Returns a list of ResultMessages which are guaranteed to be unique documents. Duplicates in the search
        result are removed using a message's ID and index. Only the most recent (i.e., highest index number)
        message will be returned.
     */
    private List<ResultMessage> getUniqueMessagesByIds(List<String> ids, String streamId) {
        List<ResultMessage> rawResults = getMessagesByIds(ids, streamId);

        // Remove duplicate messages by taking the highest index.
        Map<String, ResultMessage> unique = new HashMap<>();
        // On equal index numbers, `getHighestIndex(result, stored)` returns the stored entry, so
        // the first copy seen is kept.
        for (ResultMessage result : rawResults) {
            if (!unique.containsKey(result.getMessage().getId())) {
                unique.put(result.getMessage().getId(), result);
            } else {
                ResultMessage latest = getHighestIndex(result, unique.get(result.getMessage().getId()));
                unique.put(latest.getMessage().getId(), latest);
            }
        }

        return new ArrayList<>(unique.values());
    }

    /**
     * Resolves the stream's index set and builds one indexing request per document. A missing
     * stream becomes a 404. Bulk failures are logged and rethrown as `RuntimeException`.
     */
    private IndexingResults index(String streamId, Set<Indexable> documents) {
        IndexSet indexSet;
        try {
            indexSet = streamService.load(streamId).getIndexSet();
        } catch (org.graylog2.database.NotFoundException e) {
            throw new jakarta.ws.rs.NotFoundException("Unable to find investigation stream.");
        }

        List<IndexingRequest> requestList = documents.stream().map((d) -> IndexingRequest.create(indexSet, d)).toList();

        try {
            return messagesAdapter.bulkIndex(requestList);
        } catch(Exception e) {
            LOG.error("Couldn't bulk index " + documents.size() + " messages.", e);
            throw new RuntimeException(e);
        }
    }

    private void deleteMessageForStream(String messageId, String streamId) {
        Stream stream;
        try {
            stream = streamService.load(streamId);
        } catch (org.graylog2.database.NotFoundException e) {
            throw new jakarta.ws.rs.NotFoundException("Unable to find investigation stream.");
        }

        // The document is deleted from all managed indices of the stream, because its current
        // index is not tracked here.
        deleteMessage(messageId, stream.getIndexSet().getManagedIndices());
    }

    private void deleteMessage(String messageId, String... index) {
        investigationsAdapterProvider.get().deleteInvestigationMessage(messageId, index);
    }

    private SearchesConfig getSearchesConfig(String query, String streamId) {
        // The all-time range finds evidence of any age, and the stream filter confines matches to
        // one stream.
        return SearchesConfig.builder()
                .query(query)
                .range(RelativeRange.allTime())
                .filter("streams:" + streamId)
                .limit(0)
                .offset(0)
                .build();
    }

    private String getCurrentEventsIndex() {
        // Any failure while loading the stream or reading its newest index returns the literal
        // fallback name instead of throwing.
        try {
            return streamService.load("000000000000000000000002").getIndexSet().getNewestIndex();
        } catch (Exception e) {
            return "default_events_index_prefix";
        }
    }

    private ResultMessage getMessageFromEvent(Event event) {
        // Adds the stream ID to the event itself before it is serialized. The parsed message then
        // lists that stream, and each call passes a new `Meter`.
        event.addStream("000000000000000000000002");
        return resultMessageFactory.parseFromSource(event.getId(), getCurrentEventsIndex(), event.toElasticSearchObject(objectMapper, new Meter()));
    }

    private ResultMessage getHighestIndex(ResultMessage m1, ResultMessage m2) {
        // When both numbers are equal, `m2` is returned.
        if (extractIndexNumber(m1.getIndex()) > extractIndexNumber(m2.getIndex())) {
            return m1;
        }

        return m2;
    }

    private int extractIndexNumber(String index) {
        // Example: "logs_12" gives 12. "logs" has no underscore, so `lastIndexOf` returns -1, the
        // whole name is parsed, parsing fails, and -1 is returned. Such an index then ranks below
        // every numbered index.
        try {
            String numString = index.substring(index.lastIndexOf("_") + 1).trim();
            return Integer.parseInt(numString);
        } catch (Exception e) {
            LOG.warn(StringUtils.f("Error parsing index number for [%s].", index), e);
            return -1;
        }
    }
}
