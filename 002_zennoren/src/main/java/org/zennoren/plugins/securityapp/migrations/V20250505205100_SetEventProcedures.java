package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.BsonType;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;

/**
 * Event definitions refer to their event procedure by the procedure id as a string under
 * "event_procedure". References stored as an ObjectId are set to that string form, so the lookups
 * of the definitions of a procedure find them.
 */
public class V20250505205100_SetEventProcedures extends Migration {
    static final String EVENT_PROCEDURE_FIELD = "event_procedure";

    private final MongoCollection<Document> eventDefinitions;

    @Inject
    public V20250505205100_SetEventProcedures(MongoConnection mongoConnection) {
        this.eventDefinitions = mongoConnection.getMongoDatabase().getCollection(DBEventDefinitionService.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-05-05T20:51:00Z");
    }

    @Override
    public void upgrade() {
        for (Document definition : eventDefinitions.find(Filters.type(EVENT_PROCEDURE_FIELD, BsonType.OBJECT_ID))) {
            final ObjectId procedureId = definition.getObjectId(EVENT_PROCEDURE_FIELD);
            eventDefinitions.updateOne(Filters.eq("_id", definition.get("_id")),
                    Updates.set(EVENT_PROCEDURE_FIELD, procedureId.toHexString()));
        }
    }
}
