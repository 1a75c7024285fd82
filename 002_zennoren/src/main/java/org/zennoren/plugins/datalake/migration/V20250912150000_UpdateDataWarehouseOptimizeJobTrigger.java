/*
 * Rewrites one scheduler trigger document, picked by a fixed id, so that both its top-level
 * job_definition_type and its nested data.type read "data-lake-optimize-v1". It then writes an
 * empty MigrationCompleted record to cluster config. Later calls to upgrade see that record and
 * return at once, so the rewrite happens only once per cluster.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Objects;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20250912150000_UpdateDataWarehouseOptimizeJobTrigger extends Migration {

    private static final Logger LOG = LoggerFactory.getLogger(V20250912150000_UpdateDataWarehouseOptimizeJobTrigger.class);
    private final ClusterConfigService configService;
    private final MongoCollection<Document> jobTriggerCollection;

    @Inject
    public V20250912150000_UpdateDataWarehouseOptimizeJobTrigger(final ClusterConfigService configService,
                                                                 final MongoConnection mongoConnection) {
        this.configService = configService;
        this.jobTriggerCollection = mongoConnection.getMongoDatabase().getCollection("scheduler_triggers", Document.class);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-09-12T15:00:00Z");
    }

    @Override
    public void upgrade() {
        if (alreadySucceeded()) {
            LOG.debug("Migration <{}> already ran successfully.", this.getClass().getSimpleName());
            return;
        }

        // Filtering on a single _id yields zero or one document. If the trigger is absent, the
        // loop body never runs, and the migration is still marked complete below.
        final FindIterable<Document> triggerIt = this.jobTriggerCollection.find(MongoUtils.idEq("66cf617e78917f2a1d97ee6f"));

        for (final Document triggerDoc : triggerIt) {
            triggerDoc.put("job_definition_type", "data-lake-optimize-v1");
            // The nested data document is the same object held inside triggerDoc, so the put below
            // changes what gets written back.
            final Document data = triggerDoc.get("data", Document.class);

            data.put("type", "data-lake-optimize-v1");
            // The whole document is replaced with the in-memory copy, so both changed fields are
            // saved in one write.
            this.jobTriggerCollection.replaceOne(MongoUtils.idEq("66cf617e78917f2a1d97ee6f"), triggerDoc);
        }

        // Reached whether or not a trigger matched, so a missing trigger is never looked for
        // again.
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
