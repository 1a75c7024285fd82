/*
 * Updates every scheduler trigger of the data lake deletion and retrieval job definitions. Each
 * one gets a new type name in both job_definition_type and data.type. One map from definition id
 * to new type name drives both the query and the per-document lookup. After the rewrite, a backend
 * update event is posted for the active data lake backend, if one is configured and resolves. An
 * empty MigrationCompleted record in cluster config then makes later runs return early.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Objects;

import org.bson.Document;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.DataLakeDBBackendService;
import org.zennoren.plugins.datalake.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
import org.zennoren.plugins.datalake.backend.DataLakeBackendUpdateEvent;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20250929110000_UpdateRemainingDataWarehouseJobTrigger extends Migration {

    private static final Logger LOG = LoggerFactory.getLogger(V20250929110000_UpdateRemainingDataWarehouseJobTrigger.class);

    private final ClusterConfigService configService;

    private final MongoCollection<Document> jobTriggerCollection;

    private final ClusterEventBus eventBus;

    private final DataLakeDBBackendService backendService;

    @Inject
    public V20250929110000_UpdateRemainingDataWarehouseJobTrigger(final ClusterConfigService configService,
                                                                  final MongoConnection mongoConnection,
                                                                  final ClusterEventBus eventBus,
                                                                  final DataLakeDBBackendService backendService) {
        this.configService = configService;
        this.jobTriggerCollection = mongoConnection.getMongoDatabase().getCollection("scheduler_triggers", Document.class);
        this.eventBus = eventBus;
        this.backendService = backendService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-09-29T11:00:00Z");
    }

    @Override
    public void upgrade() {
        if (alreadySucceeded()) {
            LOG.debug("Migration <{}> already ran successfully.", this.getClass().getSimpleName());
            return;
        }

        // Map.of throws on duplicate keys, so the two definition ids must differ. For example, a
        // trigger whose job_definition_id equals the deletion job's id gets "data-lake-delete-v1".
        final var jobDefinitionsToUpdate = Map.of(
                DataLakeDeletionJob.DEFINITION_INSTANCE.id(), "data-lake-delete-v1",
                DataLakeRetrievalJob.DEFINITION_INSTANCE.id(), "data-lake-retrieval-v1"
        );

        // The $in filter uses the map's own key set, so each returned trigger's job_definition_id
        // is a key. That lets the lookup below find a name, provided the stored id is a string.
        final var triggerIt = this.jobTriggerCollection
                .find(Filters.in("job_definition_id", jobDefinitionsToUpdate.keySet()))
                .iterator();

        while (triggerIt.hasNext()) {
            final var triggerDoc = triggerIt.next();
            final var newTypeName = jobDefinitionsToUpdate.get(triggerDoc.getString("job_definition_id"));
            triggerDoc.put("job_definition_type", newTypeName);
            // The nested data document is mutated in place and goes back to the database with the
            // enclosing trigger.
            final Document data = triggerDoc.get("data", Document.class);

            data.put("type", newTypeName);
            // Each trigger is replaced by its own ObjectId, so any number of matching triggers can
            // be updated in one run.
            this.jobTriggerCollection.replaceOne(MongoUtils.idEq(triggerDoc.getObjectId("_id")), triggerDoc);
        }

            // The default config has a null active backend. A cluster without data lake config
            // therefore skips the event entirely.
            DataLakeConfig dlConfig = configService.getOrDefault(DataLakeConfig.class, new DataLakeConfig(null));
            if (dlConfig.activeBackend() != null) {
                // An active backend id that no longer resolves gives an empty Optional, and no
                // event is posted.
                backendService.getBackend(dlConfig.activeBackend())
                        .ifPresent(backend -> eventBus.post(DataLakeBackendUpdateEvent.forBackend(backend)));
            }

        // Written only after the event is posted. An exception before this point leaves the marker
        // unset, so the whole migration runs again later.
        markMigration();
    }

    private boolean alreadySucceeded() {
        return Objects.nonNull(configService.get(MigrationCompleted.class));
    }

    private void markMigration() {
        configService.write(new MigrationCompleted());
    }

    /**
     * Carries no fields; only its presence in cluster config matters.
     */
    public record MigrationCompleted() {
    }

}
