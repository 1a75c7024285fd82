/*
 * Points the config type of three built-in job definitions at their Data Lake job types, matching
 * each stored definition by the id of the in-code instance. It runs once, guarded by a
 * MigrationCompleted marker in cluster config.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Objects;

import org.bson.Document;
import org.zennoren.plugins.datalake.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datalake.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in job definitions keep their ids but now run the Data Lake jobs: their config type
 * becomes the Data Lake job's type. Their triggers follow in the next migrations.
 */
public class V20250912140000_UpdateDataWarehouseJobDefinitions extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20250912140000_UpdateDataWarehouseJobDefinitions.class);

    private final ClusterConfigService configService;
    private final MongoCollection<Document> jobDefinitions;

    @Inject
    public V20250912140000_UpdateDataWarehouseJobDefinitions(ClusterConfigService configService, MongoConnection mongoConnection) {
        this.configService = configService;
        this.jobDefinitions = mongoConnection.getMongoDatabase().getCollection("scheduler_job_definitions", Document.class);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-09-12T14:00:00Z");
    }

    @Override
    public void upgrade() {
        if (Objects.nonNull(configService.get(MigrationCompleted.class))) {
            return;
        }
        // Map.of throws IllegalArgumentException on a duplicate key, so the three definition ids
        // must differ. Its iteration order is unspecified, which does not matter because each
        // update stands alone.
        final Map<String, String> typeById = Map.of(
                DataLakeRetrievalJob.DEFINITION_INSTANCE.id(), DataLakeRetrievalJob.TYPE_NAME,
                DataLakeDeletionJob.DEFINITION_INSTANCE.id(), DataLakeDeletionJob.TYPE_NAME,
                DataLakeOptimizeJob.DEFINITION_INSTANCE.id(), DataLakeOptimizeJob.TYPE_NAME);
        typeById.forEach((id, type) -> {
            // Sets only the nested config.type and leaves the rest of the stored config as it is.
            // The count is 0 when the id is absent or the type already matches.
            if (jobDefinitions.updateOne(MongoUtils.idEq(id), Updates.set("config.type", type)).getModifiedCount() > 0) {
                LOG.info("Job definition <{}> now runs <{}>", id, type);
            }
        });
        // Written even when no definition was found or changed.
        configService.write(new MigrationCompleted());
    }

    public record MigrationCompleted() {
    }
}
