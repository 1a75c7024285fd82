/*
 * One-time migration that removes the old data warehouse restore job from the scheduler. It looks
 * up a job definition whose config type is data-warehouse-restore-v1. It deletes the triggers that
 * point at it and then the definition itself. Finally it writes a completion marker so the work
 * runs only once.
 */
package org.zennoren.plugins.datawarehouse.migration;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Objects;

import org.bson.Document;
import org.zennoren.scheduler.DBJobTriggerService;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;

public class V20240813151532_MigrateDWHRestoreJob  extends Migration {
    private final ClusterConfigService configService;
    private final DBJobTriggerService dbJobTriggerService;
    private final MongoDatabase mongoDatabase;

    @Inject
    public V20240813151532_MigrateDWHRestoreJob(MongoConnection mongoConnection, ClusterConfigService configService, DBJobTriggerService dbJobTriggerService) {

        this.mongoDatabase = mongoConnection.getMongoDatabase();
        this.configService = configService;
        this.dbJobTriggerService = dbJobTriggerService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-08-13T15:15:32Z");
    }

    @Override
    public void upgrade() {
        if (hasBeenRunSuccessfully()) {
            return;
        }

        // The collection is read as untyped BSON documents; only the _id and config.type fields
        // are used.
        MongoCollection<Document> dbJobDefinitionCollection = mongoDatabase.getCollection("scheduler_job_definitions");
        // first yields one matching definition or null; any further definitions of the same type
        // are left in place.
        Document oldRestoreDefiniton = dbJobDefinitionCollection.find(Filters.eq("config.type", "data-warehouse-restore-v1")).first();

        if (Objects.nonNull(oldRestoreDefiniton)) {
            // The id is used in its string form, which is what job_definition_id is compared
            // against and what idEq receives.
            String id = oldRestoreDefiniton.get("_id").toString();
            // Triggers are deleted before their definition, so when both deletes succeed no
            // trigger is left pointing at a removed definition.
            dbJobTriggerService.deleteByQuery(Filters.eq("job_definition_id", id));
            dbJobDefinitionCollection.deleteOne(MongoUtils.idEq(id));
        }

        markMigration();
    }

    private boolean hasBeenRunSuccessfully() {
        return Objects.nonNull(configService.get(MigrationCompleted.class));
    }

    private void markMigration() {
        configService.write(new MigrationCompleted());
    }

    /**
     * Empty record used only as a completion marker; its class is the key handed to configService
     * for both reading and writing.
     */
    public record MigrationCompleted() {
    }
}
