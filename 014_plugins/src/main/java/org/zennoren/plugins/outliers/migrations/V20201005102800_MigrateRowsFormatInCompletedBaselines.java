/*
 * Rewrites stored completed baselines in place so that each row's key becomes a list. It scans
 * every baseline whose state is Completed and edits the nested row documents of its results. It
 * writes the whole baseline back by _id only when at least one row changed. Keys already held in a
 * list, rows without a key and entries that are not documents are left alone, so running it again
 * writes nothing.
 */
package org.zennoren.plugins.outliers.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.outliers.aggregation.Aggregation;
import org.zennoren.plugins.outliers.aggregation.CompletedAggregation;
import org.zennoren.plugins.outliers.aggregation.Results;
import org.zennoren.plugins.outliers.pdf.PDFStrategyModule;
import org.zennoren.plugins.outliers.rest.AggregationsResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rows of completed baselines once carried a single group value as "key"; rows now carry the list
 * of group values. Wraps every non-list row key into a one-element list, except in pdf baselines,
 * whose row key is one value.
 */
public class V20201005102800_MigrateRowsFormatInCompletedBaselines extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20201005102800_MigrateRowsFormatInCompletedBaselines.class);
    private static final String FIELD_ROWS = "rows";
    private static final String FIELD_KEY = "key";

    private final MongoCollection<Document> baselines;

    @Inject
    public V20201005102800_MigrateRowsFormatInCompletedBaselines(MongoConnection mongoConnection) {
        this.baselines = mongoConnection.getMongoDatabase().getCollection(AggregationsResource.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2020-10-05T10:28:00Z");
    }

    @Override
    public void upgrade() {
        int migrated = 0;
        for (Document baseline : baselines.find(Filters.eq(Aggregation.FIELD_STATE, Aggregation.State.Completed.name()))) {
            final Document results = baseline.get(CompletedAggregation.FIELD_RESULTS, Document.class);
            // Baselines with no results, or whose rows field is missing or not an array, are
            // passed over just like pdf ones.
            if (results == null || PDFStrategyModule.STRATEGY_NAME.equals(results.get(Results.FIELD_STRATEGY))
                    || !(results.get(FIELD_ROWS) instanceof List<?> rows)) {
                continue;
            }
            boolean changed = false;
            for (Object row : rows) {
                if (row instanceof Document rowDocument && rowDocument.containsKey(FIELD_KEY)
                        && !(rowDocument.get(FIELD_KEY) instanceof List)) {
                    // A scalar key such as "web-01" becomes ["web-01"]; the put edits the row
                    // document held inside baseline, so the later replaceOne carries the change.
                    final List<Object> key = new ArrayList<>();
                    key.add(rowDocument.get(FIELD_KEY));
                    rowDocument.put(FIELD_KEY, key);
                    changed = true;
                }
            }
            // Unchanged baselines are not written, which keeps a rerun free of writes and counts
            // only real updates in migrated.
            if (changed) {
                baselines.replaceOne(Filters.eq("_id", baseline.get("_id")), baseline);
                migrated++;
            }
        }
        LOG.debug("Migrated the rows of {} completed baselines", migrated);
    }
}
