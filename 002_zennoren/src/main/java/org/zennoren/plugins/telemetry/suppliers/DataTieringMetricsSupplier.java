/*
 * Builds one telemetry event from the index_sets collection. Every document that has a
 * data_tiering field is counted in a bucket named index_sets_tiering_<type>, and the number of
 * such documents is set against a count of the whole collection. The TreeMap keeps the metric keys
 * sorted by name.
 */
package org.zennoren.plugins.telemetry.suppliers;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.bson.Document;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.telemetry.scheduler.TelemetryEvent;
import org.graylog2.telemetry.scheduler.TelemetryMetricSupplier;

/**
 * How many index sets are managed by data tiering, per tiering type (e.g. "hot_warm"), and how
 * many are not.
 */
public class DataTieringMetricsSupplier implements TelemetryMetricSupplier {
    static final String INDEX_SETS_COLLECTION = "index_sets";
    static final String FIELD_DATA_TIERING = "data_tiering";

    private final MongoCollection<Document> indexSets;

    @Inject
    public DataTieringMetricsSupplier(MongoCollections mongoCollections) {
        this.indexSets = mongoCollections.nonEntityCollection(INDEX_SETS_COLLECTION, Document.class);
    }

    @Override
    public Optional<TelemetryEvent> get() {
        final Map<String, Object> metrics = new TreeMap<>();
        long tiered = 0;
        for (Document indexSet : indexSets.find(Filters.exists(FIELD_DATA_TIERING))) {
            final Object tiering = indexSet.get(FIELD_DATA_TIERING);
            // A type is read only when the data_tiering value is a map; a non-map value, or a map
            // with no type entry, falls into the unknown bucket.
            final Object type = tiering instanceof Map<?, ?> settings ? settings.get("type") : null;
            // merge starts a bucket at 1 and adds 1 for each further document. For example, two
            // hot_warm sets and one set without a type give index_sets_tiering_hot_warm=2 and
            // index_sets_tiering_unknown=1.
            metrics.merge("index_sets_tiering_" + (type == null ? "unknown" : type), 1L, (a, b) -> (Long) a + (Long) b);
            tiered++;
        }
        metrics.put("index_sets_with_data_tiering", tiered);
        // The untiered count is the collection total minus the tiered ones, so 10 index sets with
        // 3 tiered report 7 without.
        metrics.put("index_sets_without_data_tiering", indexSets.countDocuments() - tiered);
        return Optional.of(new TelemetryEvent(metrics));
    }
}
