/*
 * Renames the data_warehouse field to data_lake in a single updateMany over the traffic
 * collection, touching only documents that have the old field and not the new one. A
 * MigrationCompleted marker in cluster config guards the run.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Objects;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The traffic counted for the Data Warehouse is kept under the Data Lake's name in the traffic
 * documents, so the traffic history continues. Runs whether the Data Lake is enabled or not.
 */
public class V20250910150000_UpdateEnterpriseTrafficDocuments extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20250910150000_UpdateEnterpriseTrafficDocuments.class);
    private static final String OLD_FIELD = "data_warehouse";
    private static final String NEW_FIELD = "data_lake";

    private final ClusterConfigService configService;
    private final MongoCollection<Document> traffic;

    @Inject
    public V20250910150000_UpdateEnterpriseTrafficDocuments(ClusterConfigService configService, MongoConnection mongoConnection) {
        this.configService = configService;
        this.traffic = mongoConnection.getMongoDatabase().getCollection("traffic");
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-09-10T15:00:00Z");
    }

    @Override
    public void upgrade() {
        if (Objects.nonNull(configService.get(MigrationCompleted.class))) {
            return;
        }
        // Documents with both fields are left untouched, because a rename would overwrite their
        // data_lake value. {data_warehouse: 5} becomes {data_lake: 5}, while {data_warehouse: 5,
        // data_lake: 3} stays as it is.
        final long modified = traffic.updateMany(
                Filters.and(Filters.exists(OLD_FIELD), Filters.exists(NEW_FIELD, false)),
                Updates.rename(OLD_FIELD, NEW_FIELD)).getModifiedCount();
        if (modified > 0) {
            LOG.info("Moved Data Warehouse traffic of {} traffic document(s) to the Data Lake", modified);
        }
        // The marker is written even when nothing matched, so the collection is not scanned again.
        configService.write(new MigrationCompleted());
    }

    public record MigrationCompleted() {
    }
}
