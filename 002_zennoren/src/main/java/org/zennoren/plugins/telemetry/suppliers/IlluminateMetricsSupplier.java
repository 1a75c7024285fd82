/*
 * Looks up a bundle document whose enabled flag is true and reports its version and its number of
 * processing packs. If no such document exists, no event is produced; if several exist, first()
 * takes whichever one the query returns first.
 */
package org.zennoren.plugins.telemetry.suppliers;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bson.Document;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.DBBundleService;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.telemetry.scheduler.TelemetryEvent;
import org.graylog2.telemetry.scheduler.TelemetryMetricSupplier;

/**
 * The version of the enabled content bundle and the number of its processing packs. Nothing is
 * reported while no bundle is enabled.
 */
public class IlluminateMetricsSupplier implements TelemetryMetricSupplier {
    private final MongoCollection<Document> bundles;

    @Inject
    public IlluminateMetricsSupplier(MongoCollections mongoCollections) {
        this.bundles = mongoCollections.nonEntityCollection(DBBundleService.COLLECTION_NAME, Document.class);
    }

    @Override
    public Optional<TelemetryEvent> get() {
        final Document enabled = bundles.find(Filters.eq(BundleRecord.FIELD_ENABLED, true)).first();
        if (enabled == null) {
            return Optional.empty();
        }
        // A missing processing-packs field reads as the empty default list, which gives a count of
        // 0.
        final List<?> packs = enabled.getList(BundleRecord.FIELD_PROCESSING_PACKS, Object.class, List.of());
        // Map.of rejects null values, and String.valueOf turns a missing version into the text
        // "null", so the event is still built.
        return Optional.of(new TelemetryEvent(Map.of(
                "illuminate_version", String.valueOf(enabled.get(BundleRecord.FIELD_VERSION)),
                "illuminate_packs_count", packs.size())));
    }
}
