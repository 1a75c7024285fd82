/*
 * Stores detector configurations in the MongoDB collection "detector_configs". Lookup, delete and
 * save by id go through a MongoUtils helper bound to that collection, while streaming all configs
 * and finding one by event definition query the collection directly.
 */
package org.zennoren.plugins.rcf.model;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.stream.Stream;

import org.zennoren.plugins.rcf.config.DetectorConfig;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

/**
 * Service to store {@link DetectorConfig detector configs}.
 */
public class DBDetectorConfigService {
    public static final String COLLECTION_NAME = "detector_configs";

    private final MongoCollection<DetectorConfig> collection;

    private final MongoUtils<DetectorConfig> mongoUtils;

    @Inject
    public DBDetectorConfigService(final MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, DetectorConfig.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public Optional<DetectorConfig> get(String id) {
        return  mongoUtils.getById(id);
    }

    public void delete(String id) {
        mongoUtils.deleteById(id);
    }

    public DetectorConfig save(DetectorConfig detectorConfig) {
        return mongoUtils.save(detectorConfig);
    }

    /**
     * The returned stream sits on an open database cursor, so callers must close it, for example
     * with try-with-resources, or the cursor stays open.
     */
    @MustBeClosed
    public Stream<DetectorConfig> streamAll() {
        return MongoUtils.stream(collection.find());
    }

    /**
     * Find detector configuration by the associated event definition.
     * This is a many-to-one relationship, but for now only support one-one:  Make it simple.
     */
    public Optional<DetectorConfig> findByEventDefinitionId(String eventDefinitionId) {

        // first() yields null when no document has this event definition id, which becomes an
        // empty Optional; if several configs share the id, only the first one the query returns is
        // seen.
        return Optional.ofNullable(collection.find(Filters.eq(DetectorConfig.FIELD_EVENT_DEFINITION_ID, eventDefinitionId)).first());
    }
}
