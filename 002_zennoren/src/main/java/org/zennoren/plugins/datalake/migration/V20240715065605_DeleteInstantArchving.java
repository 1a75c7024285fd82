/*
 * Runs once and is guarded by a MigrationCompleted marker that may exist under its current class
 * name or under the old datawarehouse name. It drops whichever of the two instant archiving
 * collections exist, removes documents whose namespace starts with "instant-archiving" from the
 * two iceberg archive collections, deletes the two instant archiving job definitions and then
 * writes the marker. Because the marker is written last, a failure in an earlier step leaves the
 * marker unwritten and the whole sequence runs again next time. Deleting entries that are already
 * gone simply matches nothing.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.zennoren.scheduler.JobDefinitionDto;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;

/**
 * Removes the leftovers of the instant archiving feature from MongoDB:
 * <ul>
 *     <li> Drops the instant archiving collections
 *     <li> Deletes the instant archiving entries from the iceberg archive collections
 *     <li> Deletes the instant archiving job definitions
 * </ul>
 */
public class V20240715065605_DeleteInstantArchving extends Migration {

    /**
     * These names are compared exactly against the database's collection names in upgrade.
     */
    protected static final String INSTANT_CONFIG_COLLECTION = "instant_archiving_config";
    protected static final String INSTANT_CATALOG_COLLECTION = "instant_archiving_catalog";
    protected static final String ICEBERG_NAMESPACE_PROPERTIES_COLLECTION = "iceberg_archive_table_namespace_properties";
    protected static final String ICEBERG_ARCHIVE_TABLES_COLLECTION = "iceberg_archive_tables";

    private final ClusterConfigService configService;
    private final MongoCollection<JobDefinitionDto> jobDefinitionCollection;
    private final MongoDatabase mongoDatabase;

    private final Set<String> instantArchiveCollections;
    private final Set<String> icebergArchiveCollections;

    @Inject
    public V20240715065605_DeleteInstantArchving(MongoConnection mongoConnection, MongoCollections mongoCollections, ClusterConfigService configService) {
        this.configService = configService;
        // The typed scheduler collection is used only for filter-based deletes in
        // deleteJobDefinitions.
        this.jobDefinitionCollection = mongoCollections.collection("scheduler_job_definitions", JobDefinitionDto.class);
        this.mongoDatabase = mongoConnection.getMongoDatabase();

        this.instantArchiveCollections = Set.of(INSTANT_CONFIG_COLLECTION, INSTANT_CATALOG_COLLECTION);

        this.icebergArchiveCollections = Set.of(ICEBERG_NAMESPACE_PROPERTIES_COLLECTION, ICEBERG_ARCHIVE_TABLES_COLLECTION);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-07-15T06:56:05Z");
    }

    @Override
    public void upgrade() {
        if (hasBeenRunSuccessfully()) {
            return;
        }
        // Lists every collection name in the database and keeps only the two known instant
        // archiving names, so drop is called only for collections that exist.
        Set<String> detectedInstantCollectionsToDelete = mongoDatabase.listCollectionNames()
                .into(new HashSet<>())
                .stream()
                .filter(instantArchiveCollections::contains)
                .collect(Collectors.toSet());

        if (!detectedInstantCollectionsToDelete.isEmpty()) {
            dropInstantArchivingTables(detectedInstantCollectionsToDelete);
        }

        deleteInstantArchivingEntries();
        deleteJobDefinitions();
        markMigration();
    }

    private void deleteInstantArchivingEntries() {
        // Runs on both iceberg collections whether or not any instant collection was found,
        // because entries can remain even after their collections are gone.
        icebergArchiveCollections.forEach(
                icebergCollection -> mongoDatabase
                        .getCollection(icebergCollection)
                        .deleteMany(Filters.regex("namespace", "^instant-archiving"))
        );
    }

    private void dropInstantArchivingTables(Set<String> detectedInstantCollectionsToDelete) {
        detectedInstantCollectionsToDelete.forEach(instantArchiveCollection ->
                mongoDatabase.getCollection(instantArchiveCollection)
                        .drop()
        );
    }

    private void deleteJobDefinitions() {
        // deleteOne removes at most one matching definition for each of the two config types.
        jobDefinitionCollection.deleteOne(Filters.eq("config.type", "instant-archiving-restore-v1"));
        jobDefinitionCollection.deleteOne(Filters.eq("config.type", "instant-archiving-delete-v1"));
    }

    private boolean previousMigrationRanSuccessfully() {
        com.mongodb.client.MongoCollection<Document> configCollection = mongoDatabase.getCollection("cluster_config", Document.class);
        return DataLakeMigrationUtils.oldMarkerExists(configCollection, MigrationCompleted.class);
    }

    /**
     * The marker is found either under its old datawarehouse name in raw cluster_config or under
     * the current class through ClusterConfigService; either one skips the run.
     */
    private boolean hasBeenRunSuccessfully() {
        return previousMigrationRanSuccessfully()
                || Objects.nonNull(configService.get(MigrationCompleted.class));
    }

    private void markMigration() {
        configService.write(new MigrationCompleted());
    }

    /**
     * The record has no fields; only its presence under its class name is checked.
     */
    public record MigrationCompleted() {
    }
}
