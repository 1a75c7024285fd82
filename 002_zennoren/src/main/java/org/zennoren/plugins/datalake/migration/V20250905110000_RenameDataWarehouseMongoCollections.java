/*
 * Renames each collection in COLLECTIONS from its data_warehouse form to its data_lake form,
 * deriving the old name by string replacement. A MigrationCompleted marker written afterwards
 * makes later starts skip the migration. Collection names are listed once up front, and every
 * decision uses that snapshot.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.MongoNamespace;
import com.mongodb.client.MongoDatabase;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.zennoren.plugins.datalake.DataLakeRetrievalResultServiceImpl;
import org.zennoren.plugins.datalake.iceberg.MongoDBCatalogFactory;
import org.zennoren.plugins.datalake.rest.DataLakeConfigurationService;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Data Warehouse became the Data Lake: its collections get their data_lake_ names. A new
 * collection that already holds documents is left alone, and so is its old one.
 */
public class V20250905110000_RenameDataWarehouseMongoCollections extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20250905110000_RenameDataWarehouseMongoCollections.class);

    /**
     * The current data_lake names. Each old name is the same string with data_lake replaced by
     * data_warehouse.
     */
    static final List<String> COLLECTIONS = List.of(
            DataLakeCatalogService.COLLECTION_NAME,
            DataLakeConfigurationService.COLLECTION_NAME,
            DataLakeBackendService.COLLECTION_NAME,
            DataLakeRetrievalResultServiceImpl.COLLECTION_NAME,
            MongoDBCatalogFactory.TABLES_COLLECTION_NAME,
            MongoDBCatalogFactory.NAMESPACES_COLLECTION_NAME);

    private final ClusterConfigService configService;
    private final MongoDatabase database;

    @Inject
    public V20250905110000_RenameDataWarehouseMongoCollections(ClusterConfigService configService, MongoConnection mongoConnection) {
        this.configService = configService;
        this.database = mongoConnection.getMongoDatabase();
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-09-05T11:00:00Z");
    }

    @Override
    public void upgrade() {
        if (Objects.nonNull(configService.get(MigrationCompleted.class))) {
            return;
        }
        final Set<String> existing = database.listCollectionNames().into(new HashSet<>());
        for (String newName : COLLECTIONS) {
            final String oldName = newName.replace("data_lake", "data_warehouse");
            // No old collection means nothing to rename.
            if (!existing.contains(oldName)) {
                continue;
            }
            if (existing.contains(newName)) {
                if (database.getCollection(newName).countDocuments() > 0) {
                    LOG.warn("Both <{}> and <{}> hold documents, keeping both", oldName, newName);
                    continue;
                }
                // MongoDB refuses to rename onto an existing collection, so the empty target is
                // dropped first.
                database.getCollection(newName).drop();
            }
            // The namespace keeps the same database, so only the collection name changes.
            database.getCollection(oldName).renameCollection(new MongoNamespace(database.getName(), newName));
            LOG.info("Renamed collection <{}> to <{}>", oldName, newName);
        }
        // Written even when some pairs were kept, so those pairs are not looked at again.
        configService.write(new MigrationCompleted());
    }

    public record MigrationCompleted() {
    }
}
