// Stand-in for the host server's event processor state: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import jakarta.inject.Inject;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.Optional;

/** How far each event definition's processor has processed: the earliest and latest time of its processed ranges. */
public class DBEventProcessorStateService {
    public static final String COLLECTION_NAME = "event_processor_state";
    private static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";
    private static final String FIELD_MIN_PROCESSED_TIMESTAMP = "min_processed_timestamp";
    private static final String FIELD_MAX_PROCESSED_TIMESTAMP = "max_processed_timestamp";

    private final MongoCollection<Document> collection;

    @Inject
    public DBEventProcessorStateService(MongoConnection mongoConnection) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    /** Records that the definition's processor has processed the range; the stored bounds only widen. */
    public void setState(String eventDefinitionId, DateTime minProcessedTimestamp, DateTime maxProcessedTimestamp) {
        collection.updateOne(Filters.eq(FIELD_EVENT_DEFINITION_ID, eventDefinitionId),
                Updates.combine(Updates.min(FIELD_MIN_PROCESSED_TIMESTAMP, minProcessedTimestamp.toDate()),
                        Updates.max(FIELD_MAX_PROCESSED_TIMESTAMP, maxProcessedTimestamp.toDate())),
                new UpdateOptions().upsert(true));
    }

    /** The end of the latest range the definition's processor has processed; empty when it has processed none. */
    public Optional<DateTime> maxProcessedTimestamp(String eventDefinitionId) {
        return Optional.ofNullable(collection.find(Filters.eq(FIELD_EVENT_DEFINITION_ID, eventDefinitionId)).first())
                .map(document -> document.getDate(FIELD_MAX_PROCESSED_TIMESTAMP))
                .map(date -> new DateTime(date, DateTimeZone.UTC));
    }
}
