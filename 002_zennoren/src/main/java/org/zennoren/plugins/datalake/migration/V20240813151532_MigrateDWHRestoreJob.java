/*
 * One-time migration that looks up the scheduler job definition of type "data-lake-restore-v1",
 * deletes every job trigger pointing to it and then the definition itself. The run is skipped when
 * a completion marker exists in either its current or old datawarehouse form, and the marker is
 * written at the end whether or not a definition was found.
 */
package org.zennoren.plugins.datalake.migration;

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

/**
 * Deletes the old data lake restore job definition together with its job triggers.
 */
public class V20240813151532_MigrateDWHRestoreJob extends Migration {
    private final ClusterConfigService configService;
    private final DBJobTriggerService dbJobTriggerService;
    private final com.mongodb.client.MongoDatabase mongoDatabase;

    @Inject
    public V20240813151532_MigrateDWHRestoreJob(MongoConnection mongoConnection,
                                                ClusterConfigService configService,
                                                DBJobTriggerService dbJobTriggerService) {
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

        MongoCollection<Document> dbJobDefinitionCollection = mongoDatabase.getCollection("scheduler_job_definitions");
        // first() yields one matching document or null, so one run handles at most one such
        // definition.
        Document oldRestoreDefiniton = dbJobDefinitionCollection.find(Filters.eq("config.type", "data-lake-restore-v1")).first();

        if (Objects.nonNull(oldRestoreDefiniton)) {
            // Triggers refer to their definition by the string form of its _id in
            // job_definition_id.
            final String id = oldRestoreDefiniton.get("_id").toString();
            // Triggers are deleted before the definition: if the run stops in between, the
            // definition is still there and is found again on the next run.
            dbJobTriggerService.deleteByQuery(Filters.eq("job_definition_id", id));
            dbJobDefinitionCollection.deleteOne(MongoUtils.idEq(id));
        }
        markMigration();
    }

    private boolean previousMigrationRanSuccessfully() {
        MongoCollection<Document> configCollection = mongoDatabase.getCollection("cluster_config", Document.class);
        // The class name contains no "Lake", so only the package part of the old marker name
        // differs.
        return DataLakeMigrationUtils.oldMarkerExists(configCollection, MigrationCompleted.class);
    }

    private boolean hasBeenRunSuccessfully() {
        return previousMigrationRanSuccessfully()
                || Objects.nonNull(configService.get(MigrationCompleted.class));
    }

    private void markMigration() {
        configService.write(new MigrationCompleted());
    }

    public record MigrationCompleted() {
    }
}
