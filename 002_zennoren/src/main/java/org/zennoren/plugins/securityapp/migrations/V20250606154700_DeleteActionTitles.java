package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.zennoren.plugins.securityapp.events.actions.EventProcedureStepService;
import org.zennoren.plugins.securityapp.events.actions.model.DBEventProcedureService;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;

/**
 * Actions of event procedure steps no longer have a title of their own (the step's title is shown).
 * The stored titles are removed from the steps and from the steps held in procedures.
 */
public class V20250606154700_DeleteActionTitles extends Migration {
    private static final String ACTION_TITLE = "action.title";

    private final MongoDatabase database;

    @Inject
    public V20250606154700_DeleteActionTitles(MongoConnection mongoConnection) {
        this.database = mongoConnection.getMongoDatabase();
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-06-06T15:47:00Z");
    }

    @Override
    public void upgrade() {
        database.getCollection(EventProcedureStepService.COLLECTION_NAME)
                .updateMany(Filters.exists(ACTION_TITLE), Updates.unset(ACTION_TITLE));
        database.getCollection(DBEventProcedureService.COLLECTION_NAME)
                .updateMany(Filters.exists("steps." + ACTION_TITLE), Updates.unset("steps.$[]." + ACTION_TITLE));
    }
}
