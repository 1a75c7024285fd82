package org.zennoren.plugins.events.processor.correlation;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;

import java.util.Optional;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;

/**
 * The last emitted correlation event per event definition and event key, which the correlation
 * processors read to drop repeats within the search window.
 */
public class EventDeduplicationService {
    static final String COLLECTION_NAME = "event_correlation_deduplication";

    private final MongoCollection<EventDeduplicationDto> collection;

    @Inject
    public EventDeduplicationService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, EventDeduplicationDto.class);
        this.collection.createIndex(Indexes.ascending(EventDeduplicationDto.FIELD_EVENT_DEFINITION_ID, EventDeduplicationDto.FIELD_EVENT_KEY),
                new IndexOptions().unique(true));
    }

    public Optional<EventDeduplicationDto> findByEventDefinitionIdAndKey(String eventDefinitionId, String eventKey) {
        return Optional.ofNullable(collection.find(byDefinitionAndKey(eventDefinitionId, eventKey)).first());
    }

    /** Stores the record as the one of its event definition and key, replacing an earlier one. */
    public void upsert(EventDeduplicationDto dto) {
        collection.replaceOne(byDefinitionAndKey(dto.eventDefinitionId(), dto.eventKey()),
                dto.toBuilder().id(null).build(),
                new ReplaceOptions().upsert(true));
    }

    /** Removes the records of the event definition whose event time lies before the given one. */
    public long deleteByEventDefinitionIdAndOlderThan(String eventDefinitionId, long eventTimestamp) {
        return collection.deleteMany(Filters.and(
                Filters.eq(EventDeduplicationDto.FIELD_EVENT_DEFINITION_ID, eventDefinitionId),
                Filters.lt(EventDeduplicationDto.FIELD_EVENT_TIMESTAMP, eventTimestamp))).getDeletedCount();
    }

    private static Bson byDefinitionAndKey(String eventDefinitionId, String eventKey) {
        return Filters.and(
                Filters.eq(EventDeduplicationDto.FIELD_EVENT_DEFINITION_ID, eventDefinitionId),
                Filters.eq(EventDeduplicationDto.FIELD_EVENT_KEY, eventKey));
    }
}
