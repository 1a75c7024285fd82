/*
 * Stores asset event processor state in the asset_event_state MongoDB collection, one document per
 * event definition, enforced by a unique index that the constructor creates. Lookup, save and
 * delete find documents by event_definition_id, while bulkSave matches on the document id.
 * streamThresholdStatesForAssetIds returns risk score threshold states as a stream that the caller
 * must close.
 */
package org.zennoren.plugins.securityapp.asset.processor.model;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class DBAssetEventStateService {
    public static final String COLLECTION_NAME = "asset_event_state";
    private final MongoCollection<AssetEventProcessorState> collection;

    @Inject
    public DBAssetEventStateService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(
                COLLECTION_NAME,
                AssetEventProcessorState.class
        );
        // Runs on every construction. The unique option makes MongoDB reject a second document
        // with the same event_definition_id.
        this.collection.createIndex(Indexes.ascending("event_definition_id"), new IndexOptions().unique(true));
    }

    public Optional<AssetEventProcessorState> getByEventDefinitionId(String eventDefinitionId) {
        // With the unique index there is at least one match; if there is none, first() gives null
        // and the result is an empty Optional.
        return Optional.ofNullable(collection.find(Filters.eq("event_definition_id", eventDefinitionId)).first());
    }

    /**
     * Upsert: it replaces the whole document that has this event_definition_id, or inserts the
     * state if no document has it.
     */
    public void save(AssetEventProcessorState state) {
        this.collection.replaceOne(
                Filters.eq("event_definition_id", state.eventDefinitionId()),
                state,
                new ReplaceOptions().upsert(true)
        );
    }

    /**
     * The request list is built in full before any write, so a state with a null id throws
     * NullPointerException and nothing is sent.
     */
    public void bulkSave(Collection<AssetEventProcessorState> states) {
        final List<ReplaceOneModel<AssetEventProcessorState>> requests = states.stream()
                .map(state -> new ReplaceOneModel<>(MongoUtils.idEq(Objects.requireNonNull(state.id())),
                        state,
                        new ReplaceOptions().upsert(true)))
                .toList();

        collection.bulkWrite(requests);
    }

    public void deleteByDefinitionId(String eventDefinitionId) {
        collection.deleteOne(Filters.eq(
                "event_definition_id",
                eventDefinitionId
        ));
    }

    @MustBeClosed
    public Stream<AssetEventProcessorState> streamThresholdStatesForAssetIds(Collection<String> assetIds) {
        final Bson query = Filters.and(
                Filters.eq("type", "risk_score_threshold"),
                Filters.in("asset_risk_scores", assetIds)
        );

        return MongoUtils.stream(collection.find(query));
    }
}
