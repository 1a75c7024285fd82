/*
 * Keeps per-forwarder input states in forwarder_input_states, keyed by the pair of input id and
 * forwarder id, both stored as ObjectIds. Forwarder reports arrive through handleReports, which
 * upserts one document per reported input and deletes the rest for that forwarder. A user's
 * request lands through handleStateChangeRequest as a requested state on an existing document. The
 * reset methods clear pending requests per forwarder or per input, and clearAllStatesForForwarder
 * drops a forwarder's documents entirely.
 */
package org.zennoren.plugins.forwarder.db;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateChangeRequestDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateReportDto;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;

/**
 * One document per input and forwarder: the state the forwarder last reported, and the state a user
 * asked for until the forwarder reports it.
 */
@Singleton
public class DBForwarderInputStatesService {
    public static final String COLLECTION_NAME = "forwarder_input_states";

    private final MongoCollection<ForwarderInputStateDto> collection;

    @Inject
    public DBForwarderInputStatesService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.nonEntityCollection(COLLECTION_NAME, ForwarderInputStateDto.class);
    }

    public List<ForwarderInputStateDto> getAllForForwarder(String forwarderId) {
        // A malformed id returns an empty list, so new ObjectId in forwarderEq never sees it.
        if (!DBForwarderService.isObjectId(forwarderId)) {
            return List.of();
        }
        return collection.find(forwarderEq(forwarderId)).into(new ArrayList<>());
    }

    public Optional<ForwarderInputStateDto> get(String inputId, String forwarderId) {
        if (!DBForwarderService.isObjectId(inputId) || !DBForwarderService.isObjectId(forwarderId)) {
            return Optional.empty();
        }
        return Optional.ofNullable(collection.find(stateEq(inputId, forwarderId)).first());
    }

    public List<ForwarderInputStateDto> getAll() {
        return collection.find().into(new ArrayList<>());
    }

    /**
     * Stores the reported states of a forwarder. A requested state is kept until the forwarder
     * reports it; states of inputs the forwarder no longer reports are removed.
     */
    public void handleReports(String forwarderId, List<ForwarderInputStateReportDto> reports) {
        for (ForwarderInputStateReportDto report : reports) {
            // Read before replacing, so that a pending requested state can be carried into the new
            // document.
            final Optional<ForwarderInputStateDto> existing = get(report.inputId(), forwarderId);
            final ForwarderInputStateDto.Builder builder = ForwarderInputStateDto.builder()
                    .inputId(report.inputId())
                    .forwarderId(forwarderId)
                    .state(report.state())
                    .metrics(report.metrics())
                    .stateMessage(report.stateMessage());
            // Worked case: with requested state A pending and reported state B, A stays pending;
            // when the forwarder reports A, the request is met and dropped.
            existing.flatMap(ForwarderInputStateDto::requestedState)
                    .filter(requested -> requested != report.state())
                    .ifPresent(builder::requestedState);
            // Upsert creates the document on the first report for this pair and replaces it whole
            // afterwards. stateEq builds ObjectIds, so a malformed input id throws here, leaving
            // the earlier reports written and the cleanup below skipped.
            collection.replaceOne(stateEq(report.inputId(), forwarderId), builder.build(), new ReplaceOptions().upsert(true));
        }
        final Set<ObjectId> reported = reports.stream().map(r -> new ObjectId(r.inputId())).collect(Collectors.toSet());
        // An empty report list makes nin match everything, removing every state of this forwarder.
        collection.deleteMany(Filters.and(forwarderEq(forwarderId), Filters.nin(ForwarderInputStateDto.INPUT_ID, reported)));
    }

    public void handleStateChangeRequest(ForwarderInputStateChangeRequestDto request) {
        // No upsert: if the forwarder never reported this input, there is no document and the
        // request is dropped. The enum's name is stored.
        collection.updateOne(stateEq(request.inputId(), request.forwarderId()),
                Updates.set(ForwarderInputStateDto.REQUESTED_STATE, request.requestedState().name()));
    }

    public void resetRequestedStateChangePerForwarder(String forwarderId) {
        // Clears pending requests on every input of the forwarder; the reported states stay.
        collection.updateMany(forwarderEq(forwarderId), Updates.unset(ForwarderInputStateDto.REQUESTED_STATE));
    }

    public void resetRequestedStateChangePerInput(String inputId) {
        // Same across all forwarders of one input; a malformed id makes new ObjectId throw.
        collection.updateMany(Filters.eq(ForwarderInputStateDto.INPUT_ID, new ObjectId(inputId)), Updates.unset(ForwarderInputStateDto.REQUESTED_STATE));
    }

    public void clearAllStatesForForwarder(String forwarderId) {
        collection.deleteMany(forwarderEq(forwarderId));
    }

    private static Bson forwarderEq(String forwarderId) {
        return Filters.eq(ForwarderInputStateDto.FORWARDER_ID, new ObjectId(forwarderId));
    }

    private static Bson stateEq(String inputId, String forwarderId) {
        return Filters.and(Filters.eq(ForwarderInputStateDto.INPUT_ID, new ObjectId(inputId)), forwarderEq(forwarderId));
    }
}
