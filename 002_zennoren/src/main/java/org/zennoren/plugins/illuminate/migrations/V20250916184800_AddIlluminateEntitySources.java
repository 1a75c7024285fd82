/*
 * Works on Sigma rules first and then on event definitions. For each document whose scope field
 * holds ILLUMINATE, it creates an entity source record with that source and the given entity type,
 * unless one already exists for the document's id. Existing records are left alone, so another run
 * creates nothing for entities that already have one.
 */
package org.zennoren.plugins.illuminate.migrations;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.entities.source.EntitySource;
import org.graylog2.database.entities.source.EntitySourceService;
import org.graylog2.migrations.Migration;

/**
 * Sigma rules and event definitions that Illuminate installed before entities carried their source
 * are known by their Illuminate scope. Each of them without an entity source gets the source
 * "ILLUMINATE", as the installer records it for new ones.
 */
public class V20250916184800_AddIlluminateEntitySources extends Migration {
    /**
     * Serves both as the scope value searched for and as the recorded source. The Sigma sharing
     * migration reads it too.
     */
    static final String ILLUMINATE = "ILLUMINATE";

    private final MongoDatabase database;
    private final EntitySourceService entitySourceService;

    @Inject
    public V20250916184800_AddIlluminateEntitySources(MongoConnection mongoConnection, EntitySourceService entitySourceService) {
        this.database = mongoConnection.getMongoDatabase();
        this.entitySourceService = entitySourceService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-09-16T18:48:00Z");
    }

    @Override
    public void upgrade() {
        addSources(DBSigmaRuleService.COLLECTION_NAME, "scope", "sigma_rule");
        // Event definitions keep their scope in "_scope", while Sigma rules keep it in "scope", so
        // the field name is passed per collection.
        addSources(DBEventDefinitionService.COLLECTION_NAME, "_scope", "event_definition");
    }

    private void addSources(String collection, String scopeField, String entityType) {
        for (Document document : database.getCollection(collection).find(Filters.eq(scopeField, ILLUMINATE))) {
            final String id = document.getObjectId("_id").toHexString();
            // The check is by entity id alone, so any existing source for that id, whatever its
            // type or value, keeps a new one from being added.
            if (entitySourceService.getByEntityId(id).isEmpty()) {
                entitySourceService.create(EntitySource.builder().entityId(id).source(ILLUMINATE).entityType(entityType).build());
            }
        }
    }
}
