/*
 * Reports the document count of the investigations collection as investigations_count on every
 * call. An empty collection yields an event with the value 0 rather than no event at all.
 */
package org.zennoren.plugins.telemetry.suppliers;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

import org.bson.Document;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.telemetry.scheduler.TelemetryEvent;
import org.graylog2.telemetry.scheduler.TelemetryMetricSupplier;

/**
 * Counts the stored investigations.
 */
public class InvestigationsMetricsSupplier implements TelemetryMetricSupplier {
    static final String COLLECTION_NAME = "investigations";

    private final MongoCollection<Document> investigations;

    @Inject
    public InvestigationsMetricsSupplier(MongoCollections mongoCollections) {
        this.investigations = mongoCollections.nonEntityCollection(COLLECTION_NAME, Document.class);
    }

    @Override
    public Optional<TelemetryEvent> get() {
        // countDocuments is called with no filter and returns a long, so the metric counts every
        // document as a long.
        return Optional.of(new TelemetryEvent(Map.of("investigations_count", investigations.countDocuments())));
    }
}
