/*
 * One-time migration that removes data left by instant archiving from MongoDB. upgrade drops
 * whichever instant archiving collections exist. It deletes documents whose namespace starts with
 * instant-archiving from the two iceberg archive collections and removes the restore and delete
 * job definitions. Finally it writes a MigrationCompleted marker to cluster config. The marker is
 * written only after every step returns, so a run that throws part way is repeated in full next
 * time; each step copes with data that is already gone.
 */
package org.zennoren.plugins.datawarehouse.migration;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.scheduler.JobDefinitionDto;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;

public class V20240715065605_DeleteInstantArchving extends Migration {

    /**
     * Collections dropped outright when present; the two iceberg collections below are only
     * cleaned, never dropped.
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
    public V20240715065605_DeleteInstantArchving(MongoConnection mongoConnection,
                                                 MongoCollections mongoCollections,
                                                 ClusterConfigService configService) {

        this.configService = configService;
        // Job definitions are reached through a typed collection; deleteJobDefinitions filters
        // them on the config.type field.
        this.jobDefinitionCollection = mongoCollections.collection("scheduler_job_definitions", JobDefinitionDto.class);
        this.mongoDatabase = mongoConnection.getMongoDatabase();
        this.instantArchiveCollections = Set.of(
                INSTANT_CONFIG_COLLECTION,
                INSTANT_CATALOG_COLLECTION
        );
        this.icebergArchiveCollections = Set.of(
                ICEBERG_NAMESPACE_PROPERTIES_COLLECTION,
                ICEBERG_ARCHIVE_TABLES_COLLECTION
        );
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

        // Lists every collection name in the database and keeps only the instant archiving ones,
        // so drop is called only on collections that exist; a fresh install yields an empty set.
        Set<String> detectedInstantCollectionsToDelete = mongoDatabase.listCollectionNames().into(new HashSet<>())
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
        icebergArchiveCollections.forEach(icebergCollection -> {
            // The anchored regex matches namespace values that begin with instant-archiving, e.g.
            // "instant-archiving-1", so documents of other namespaces stay.
            mongoDatabase.getCollection(icebergCollection).deleteMany(Filters.regex("namespace", "^instant-archiving"));
        });
    }

    private void dropInstantArchivingTables(Set<String> detectedInstantCollectionsToDelete) {
        detectedInstantCollectionsToDelete.forEach(instantArchiveCollection -> {
            mongoDatabase.getCollection(instantArchiveCollection).drop();
        });
    }

    private void deleteJobDefinitions() {
        // deleteOne removes at most one definition per type, so a second definition with the same
        // type would remain.
        jobDefinitionCollection.deleteOne(Filters.eq("config.type", "instant-archiving-restore-v1"));
        jobDefinitionCollection.deleteOne(Filters.eq("config.type", "instant-archiving-delete-v1"));
    }

    private boolean hasBeenRunSuccessfully() {
        // Whether the marker record is present in cluster config, not its content, decides if the
        // migration already ran.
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
