/*
 * Finds cluster config documents whose type starts with OLD_PACKAGE and maps each type to its new
 * name with toNewName. It sets that name on the document unless another document already has it.
 * This migration's own MigrationCompleted marker lives under the new package, so it falls outside
 * the match and stops later runs.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The completion markers of migrations that ran under the Data Warehouse's package and names get
 * the Data Lake's names, so those migrations are not run again. A marker whose new name is already
 * stored is left as it is.
 */
public class V20250911130000_UpdateDataWarehouseMigrationMarkers extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20250911130000_UpdateDataWarehouseMigrationMarkers.class);
    private static final String OLD_PACKAGE = "org.zennoren.plugins.datawarehouse.migration.";

    private final ClusterConfigService configService;
    private final MongoCollection<Document> clusterConfig;

    @Inject
    public V20250911130000_UpdateDataWarehouseMigrationMarkers(ClusterConfigService configService, MongoConnection mongoConnection) {
        this.configService = configService;
        this.clusterConfig = mongoConnection.getMongoDatabase().getCollection("cluster_config", Document.class);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-09-11T13:00:00Z");
    }

    @Override
    public void upgrade() {
        if (Objects.nonNull(configService.get(MigrationCompleted.class))) {
            return;
        }
        // Pattern.quote makes the package's dots match only dots, and ^ anchors the match at the
        // start of type.
        for (Document marker : clusterConfig.find(Filters.regex("type", "^" + Pattern.quote(OLD_PACKAGE)))) {
            final String oldType = marker.getString("type");
            final String newType = toNewName(oldType);
            // If the new name is already taken, the old document keeps its name, so two markers
            // never share one type.
            if (clusterConfig.countDocuments(Filters.eq("type", newType)) > 0) {
                continue;
            }
            clusterConfig.updateOne(Filters.eq("_id", marker.get("_id")), Updates.set("type", newType));
            LOG.info("Renamed migration marker <{}> to <{}>", oldType, newType);
        }
        configService.write(new MigrationCompleted());
    }

    /**
     * The reverse of {@link DataLakeMigrationUtils#convertToOldName(String)}.
     */
    static String toNewName(String oldType) {
        // The package is swapped first, then Warehouse becomes Lake anywhere in the rest. For
        // example, OLD_PACKAGE + V1_DataWarehouseSetup becomes
        // org.zennoren.plugins.datalake.migration.V1_DataLakeSetup.
        return oldType.replace(OLD_PACKAGE, "org.zennoren.plugins.datalake.migration.").replace("Warehouse", "Lake");
    }

    public record MigrationCompleted() {
    }
}
