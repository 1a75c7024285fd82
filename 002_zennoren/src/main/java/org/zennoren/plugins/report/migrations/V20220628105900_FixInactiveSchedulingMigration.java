/*
 * Moves every report that still has a top-level scheduling sub-document into a delivery field,
 * whether or not it holds a frequency. When the frequency and frequency configuration are both
 * present, the sub-document is reshaped into a one-element scheduling list with an upper-cased
 * frequency. Otherwise it is copied to delivery unchanged. This catches the reports that the
 * similar scheduling migration skips for lacking those values. Its own MigrationCompleted type in
 * cluster config gates the run, independently of that migration's marker.
 */
package org.zennoren.plugins.report.migrations;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20220628105900_FixInactiveSchedulingMigration extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20220628105900_FixInactiveSchedulingMigration.class);
    private static final String SCHEDULING_KEY = "scheduling";
    private static final String FREQUENCY_KEY = "frequency";
    private static final String FREQUENCY_CONFIGURATION_KEY = "frequency_configuration";

    static final String REPORTS_COLLECTION_NAME = "reports";

    private final ClusterConfigService clusterConfigService;
    private final MongoCollection<Document> reportsCollection;

    @Inject
    public V20220628105900_FixInactiveSchedulingMigration(MongoConnection mongoConnection,
                                                          ClusterConfigService clusterConfigService) {
        this.clusterConfigService = clusterConfigService;
        // The same reports collection that the earlier scheduling migration rewrites.
        this.reportsCollection = mongoConnection.getMongoDatabase().getCollection(REPORTS_COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2022-06-28T10:59:00Z");
    }

    @Override
    public void upgrade() {
        //Check if migration has already run.
        if (clusterConfigService.get(MigrationCompleted.class) != null) {
            LOG.debug("Migration already completed.");
            return;
        }
        final Set<String> reportIds = new HashSet<>();

        // find all reports which still have the old top-level scheduling field
        final Document oldFormatFilter = new Document(SCHEDULING_KEY, new Document("$exists", 1));

        // Matches all documents where the old top-level scheduling key still exists.
        final FindIterable<Document> documents = reportsCollection.find(oldFormatFilter);

        for (final Document report : documents) {
            final Document scheduling = report.get(SCHEDULING_KEY, Document.class);
            final String frequency = scheduling.get(FREQUENCY_KEY, String.class);
            final Document frequencyConfiguration = scheduling.get(FREQUENCY_CONFIGURATION_KEY, Document.class);
            // Built for every report, but filled and used only inside the branch below.
            Document schedulingDoc = new Document();
            // Only the reshaping depends on both values. For example, a scheduling with frequency
            // "monthly" and no configuration goes to delivery as it is, still holding the
            // lowercase frequency.
            if (frequency != null && frequencyConfiguration != null) {
                schedulingDoc.put(FREQUENCY_KEY, frequency.toUpperCase(Locale.ROOT));
                schedulingDoc.put(FREQUENCY_CONFIGURATION_KEY, frequencyConfiguration);

                scheduling.remove(FREQUENCY_KEY);
                scheduling.remove(FREQUENCY_CONFIGURATION_KEY);
                List<Document> newSchedulingList = Collections.singletonList(schedulingDoc);
                scheduling.put(SCHEDULING_KEY, newSchedulingList);
            }
            // Runs for every matched report, so after the pass no matched report keeps the old
            // key.
            report.put("delivery", scheduling);
            report.remove(SCHEDULING_KEY);

            // Take over the full object as $set and unset the old value
            Document update = new Document();
            update.put("$set", report);
            // $set writes only the named fields, so the stored scheduling field survives unless it
            // is explicitly unset here.
            update.put("$unset", new Document(SCHEDULING_KEY, ""));

            reportsCollection.updateOne(new BasicDBObject("_id", report.getObjectId("_id")), update);
            String reportId = report.getObjectId("_id").toString();
            // Every matched report's id is recorded, so the stored count equals the number of
            // documents the filter returned.
            reportIds.add(reportId);
        }
        LOG.info("Migration completed. {} reports where migrated.", reportIds.size());
        // Written even when nothing matched, with count 0 and an empty set, which still marks the
        // migration as done.
        clusterConfigService.write(MigrationCompleted.create(reportIds.size(), reportIds));
    }

    /**
     * Completion marker persisted through ClusterConfigService under snake_case JSON names. It is
     * a distinct type from the other migration's marker, so the two are stored and checked
     * separately.
     */
    @JsonAutoDetect
    @AutoValue
    public static abstract class MigrationCompleted {
        @JsonProperty("modified_reports_count")
        public abstract long modifiedReportsCount();

        @JsonProperty("modified_reports_ids")
        public abstract Set<String> modifiedReportsIds();

        @JsonCreator
        public static MigrationCompleted create(@JsonProperty("modified_reports_count") long modifiedReportsCount,
                                                @JsonProperty("modified_reports_ids") Set<String> modifiedReportsIds) {
            return new AutoValue_V20220628105900_FixInactiveSchedulingMigration_MigrationCompleted(modifiedReportsCount, modifiedReportsIds);
        }
    }
}
