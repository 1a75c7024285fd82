/*
 * Rewrites the title and description of three stored job definitions in scheduler_job_definitions
 * to those of the in-code definition instances. It runs once per cluster: a MigrationCompleted
 * record in cluster config marks it done, and later runs return at once.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

import org.bson.Document;
import org.zennoren.plugins.datalake.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datalake.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
import org.zennoren.scheduler.JobDefinitionDto;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the stored built-in Data Lake job definitions (retrieval, deletion, optimize) the titles
 * and descriptions of the current definitions, replacing the Data Warehouse wording.
 */
public class V20250213172943_MigrateJobDefinitionTitlesAndDescriptions extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20250213172943_MigrateJobDefinitionTitlesAndDescriptions.class);

    private final ClusterConfigService configService;
    private final MongoCollection<Document> jobDefinitions;

    @Inject
    public V20250213172943_MigrateJobDefinitionTitlesAndDescriptions(ClusterConfigService configService, MongoConnection mongoConnection) {
        this.configService = configService;
        this.jobDefinitions = mongoConnection.getMongoDatabase().getCollection("scheduler_job_definitions");
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-02-13T17:29:43Z");
    }

    @Override
    public void upgrade() {
        // The marker is checked first and written only after the loop. If an update throws, no
        // marker is stored and the whole migration runs again on the next start.
        if (Objects.nonNull(configService.get(MigrationCompleted.class))) {
            return;
        }
        // Definitions that were never stored are created with the current texts anyway.
        for (JobDefinitionDto definition : List.of(DataLakeRetrievalJob.DEFINITION_INSTANCE, DataLakeDeletionJob.DEFINITION_INSTANCE, DataLakeOptimizeJob.DEFINITION_INSTANCE)) {
            // updateOne matches by id only. The modified count is 0 when no document has that id
            // or when title and description already match, so only real changes are logged.
            final long modified = jobDefinitions.updateOne(MongoUtils.idEq(definition.id()), Updates.combine(
                    Updates.set("title", definition.title()),
                    Updates.set("description", definition.description()))).getModifiedCount();
            if (modified > 0) {
                LOG.info("Updated title and description of job definition <{}>", definition.id());
            }
        }
        // Written whether or not any definition changed.
        configService.write(new MigrationCompleted());
    }

    /**
     * Empty marker record; its presence in cluster config, not its content, signals completion.
     */
    public record MigrationCompleted() {
    }
}
