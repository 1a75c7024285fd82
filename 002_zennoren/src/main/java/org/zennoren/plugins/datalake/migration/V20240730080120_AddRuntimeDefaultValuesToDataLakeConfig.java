/*
 * One-time migration that replaces a stored DataLakeConfig lacking an iceberg commit interval with
 * a new config built from its active backend, then writes a completion marker. The run is skipped
 * when that marker exists, either under the current class or under the old datawarehouse class
 * name in cluster_config.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Objects;

import org.bson.Document;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;

/**
 * Rewrites an existing Data Lake configuration without an iceberg commit interval so that
 * the runtime default values are filled in.
 */
public class V20240730080120_AddRuntimeDefaultValuesToDataLakeConfig extends Migration {
    private final ClusterConfigService configService;
    private final MongoDatabase mongoDatabase;

    @Inject
    public V20240730080120_AddRuntimeDefaultValuesToDataLakeConfig(ClusterConfigService configService, MongoConnection mongoConnection) {
        this.configService = configService;
        this.mongoDatabase = mongoConnection.getMongoDatabase();
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-07-30T08:01:20Z");
    }

    @Override
    public void upgrade() {
        if (hasBeenRunSuccessfully()) {
            return;
        }

        // A null config means no Data Lake configuration is stored; nothing is written for it, but
        // the marker still is.
        DataLakeConfig dataLakeConfig = configService.get(DataLakeConfig.class);
        // Only the active backend is carried over; every other field comes from whatever the
        // one-argument constructor sets.
        if (Objects.nonNull(dataLakeConfig) && dataLakeConfig.icebergCommitInterval() == null) {
            // Update the configuration to add the new values with the defaults
            configService.write(new DataLakeConfig(dataLakeConfig.activeBackend()));
        }
        // A configuration that already has the values set is left untouched
        markMigration();
    }

    private boolean previousMigrationRanSuccessfully() {
        MongoCollection<Document> configCollection = mongoDatabase.getCollection("cluster_config", Document.class);
        // The old marker type checked here is
        // "org.zennoren.plugins.datawarehouse.migration.V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig.MigrationCompleted".
        return DataLakeMigrationUtils.oldMarkerExists(configCollection, MigrationCompleted.class);
    }

    private boolean hasBeenRunSuccessfully() {
        return previousMigrationRanSuccessfully()
                || Objects.nonNull(configService.get(MigrationCompleted.class));
    }

    /**
     * Written even when no config was changed, so a later run exits early.
     */
    private void markMigration() {
        configService.write(new MigrationCompleted());
    }

    public record MigrationCompleted() {
    }
}
