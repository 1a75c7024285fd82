/*
 * Persists anomaly detector configurations in a MongoDB collection where each name is unique,
 * enforced by an index built in the constructor. New records go through saveDetector, which
 * rejects a name that already exists before the scoped-entity helper inserts the record and
 * returns its id. Status, OpenSearch id, retrieval time and event-definition fields are changed
 * with $set updates, mostly through updateFields, which reports whether any stored value actually
 * changed. Several update methods then reload the record by id so callers see the stored state.
 * Mutability checks and deletions are handed to the scoped-entity helper.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.anomaly.DetectorMappingService;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.entities.EntityScopeService;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.database.utils.ScopedEntityMongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;

public class DetectorConfigService {

    public static final String COLLECTION_NAME = "opensearch_anomaly_detectors";

    /**
     * The typed collection is shared by the plain id helpers and the scoped helpers, which apply
     * entity scope rules on create, delete and mutability checks.
     */
    private final MongoCollection<DetectorConfig> collection;
    private final MongoUtils<DetectorConfig> mongoUtils;
    private final ScopedEntityMongoUtils<DetectorConfig> scopedEntityMongoUtils;

    @Inject
    public DetectorConfigService(MongoCollections mongoCollections,
                                 EntityScopeService entityScopeService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, DetectorConfig.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.scopedEntityMongoUtils = mongoCollections.scopedEntityUtils(this.collection, entityScopeService);

        // The unique ascending index on name makes a second insert with an existing name fail at
        // the database, backing the lookup in saveDetector against concurrent saves.
        this.collection.createIndex(
                SortOrder.ASCENDING.toBsonSort("name"),
                new IndexOptions().unique(true)
        );
    }

    /**
     * A null id throws NullPointerException before any database call; the boolean is whatever the
     * scoped helper reports for the delete by id.
     */
    public boolean delete(DetectorConfig config) {
        assertConfigIdNotNull(config);
        return this.scopedEntityMongoUtils.deleteById(config.id());
    }

    /**
     * The updateFields result is dropped, so a missing record or an unchanged detector id passes
     * silently.
     */
    public void updateOpenSearchId(DetectorConfig config, String detectorId) {
        assertConfigIdNotNull(config);

        final Map<String, Object> updates = new HashMap<>();
        updates.put("opensearch_detector_id", detectorId);
        updateFields(
                MongoUtils.idEq(Objects.requireNonNull(config.id())),
                updates
        );
    }

    /**
     * Matches by name but reloads by id. When the detector is disabled, the OpenSearch id and last
     * retrieval time are removed in a separate write before the main update, and was_created is
     * set to false with the other fields.
     */
    public DetectorConfig updateCurrentStatus(DetectorConfig detectorConfig, String currentStatus, String errorMsg) {
        final var query = eq("name", detectorConfig.name());

        final Map<String, Object> updates = new HashMap<>();
        updates.put("current_status", currentStatus);
        updates.put("queue_place", detectorConfig.queuePlace());
        updates.put("enabled", detectorConfig.enabled());
        updates.put("error_message", errorMsg);

        if (!detectorConfig.enabled()) {
            updates.put("was_created", false);
            Bson unsets = Updates.combine(
                    Updates.unset("opensearch_detector_id"),
                    Updates.unset("last_anomaly_results_retrieved")
            );
            collection.updateOne(query, unsets);
        }

        // Modified count only counts documents whose values changed, so sending the same status,
        // queue place, enabled flag and error again returns the argument unchanged instead of a
        // fresh read.
        if (updateFields(query, updates)) {
            return this.getConfigurationById(detectorConfig.id())
                    .orElseThrow(() -> new IllegalStateException("Error getting Updated value from the database"));
        }
        return detectorConfig;
    }

    /**
     * Marks the record matched by name as created, with status CREATED and the given OpenSearch
     * id; returns the reloaded record, or the argument if nothing changed.
     */
    public DetectorConfig updateCreatedStatus(DetectorConfig detectorConfig, String openSearchDetectorId) {
        final var query = eq("name", detectorConfig.name());

        final Map<String, Object> updates = new HashMap<>();
        updates.put("was_created", true);
        updates.put("current_status", "CREATED");
        updates.put("opensearch_detector_id", openSearchDetectorId);
        updates.put("enabled", detectorConfig.enabled());


        if (updateFields(query, updates)) {
            return this.getConfigurationById(detectorConfig.id())
                    .orElseThrow(() -> new IllegalStateException("Error getting Updated value from the database"));
        }
        return detectorConfig;
    }


    public long getInitializingDetectorCount() {
        final var query = eq("current_status", "INIT");
        return this.collection.countDocuments(query);
    }

    /**
     * Starts from an empty document and folds in one $set per entry, e.g. {enabled=true,
     * error_message=null} becomes combine(combine({}, set enabled), set error_message). updateMany
     * applies it to every match, and true means at least one document's values changed.
     */
    private boolean updateFields(Bson query, Map<String, Object> fieldValues) {

        Bson updates = new Document();

        for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
            updates = combine(updates, set(entry.getKey(), entry.getValue()));
        }

        return this.collection.updateMany(query, updates).getModifiedCount() != 0;
    }

    public Optional<DetectorConfig> getConfigurationById(String id) {
        return this.mongoUtils.getById(id);
    }

    /**
     * Empty both when no record has this id and when the scoped helper reports the record as not
     * mutable.
     */
    public Optional<DetectorConfig> getMutableConfigurationById(String id) {
        return this.mongoUtils.getById(id).filter(scopedEntityMongoUtils::isMutable);
    }

    public Optional<DetectorConfig> getConfigurationByName(String name) {
        final var query = eq("name", name);
        // Because names are unique, first() is the only match; a null from first() becomes an
        // empty Optional.
        return Optional.ofNullable(this.collection.find(query).first());
    }

    public List<DetectorConfig> enabledDetectors() {
        final var query = eq("enabled", true);
        return MongoUtils.stream(collection.find(query)).toList();
    }

    public List<DetectorConfig> enabledAndRunningDetectors() {
        final var query = and(
                eq("enabled", true),
                eq("current_status", "RUNNING")
        );
        return MongoUtils.stream(collection.find(query)).toList();
    }

    public List<DetectorConfig> getConfigurations() {
        return MongoUtils.stream(collection.find()).toList();
    }

    /**
     * The stream wraps an open cursor, so callers must close it, for example in
     * try-with-resources.
     */
    @MustBeClosed
    public Stream<DetectorConfig> streamByQuery(Bson query) {
        return MongoUtils.stream(collection.find(query));
    }

    public DetectorConfig saveDetectorConfiguration(DetectorDefinition definition) {
        DetectorConfig config = DetectorMappingService.mapDetectorToConfig(definition);
        return saveDetector(config);
    }

    /**
     * A name that is already stored throws IllegalStateException before insert. The returned
     * config is a copy built with the generated id.
     */
    public DetectorConfig saveDetector(DetectorConfig config) {
        this.getConfigurationByName(config.name()).ifPresent(current -> {
            throw new IllegalStateException("Detector Configuration Already Exists. " + config.name());
        });

        final String id = this.scopedEntityMongoUtils.create(config);
        return config.toBuilder().id(id).build();
    }

    public void updateDetectorLastRetrieved(String detectorId, DateTime lastDateTime) {
        // The Joda DateTime is stored as a java.util.Date.
        updateFields(MongoUtils.idEq(detectorId), Map.of("last_anomaly_results_retrieved",
                lastDateTime.toDate()));
    }

    /**
     * Two writes run: the first sets only the enabled flag, the second sets the flag to false and
     * the id to null again, so both end cleared.
     */
    public void clearEventDefinition(String detectorId) {
        var updates = Updates.combine(
                Updates.set("event_definition_enabled", false),
                Updates.set("event_definition_id", null)
        );
        updateFields(MongoUtils.idEq(detectorId), Map.of("event_definition_enabled", false));
        this.collection.updateOne(MongoUtils.idEq(detectorId), updates);
    }

    public void setAndEnableEventDefinitionId(String detectorId, String eventDefinitionId, boolean enabled) {
        // A null id stores null. A string that is not a valid ObjectId makes the ObjectId
        // constructor throw IllegalArgumentException before any write.
        ObjectId eventDefinitionObjId = eventDefinitionId != null ? new ObjectId(eventDefinitionId) : null;
        var updates = Updates.combine(
                Updates.set("event_definition_id", eventDefinitionObjId),
                Updates.set("event_definition_enabled", enabled)
        );
        this.collection.updateOne(MongoUtils.idEq(detectorId), updates);
    }

    public void setEventDefinitionEnabled(String detectorId, boolean eventDefinitionEnabled) {
        this.collection.updateOne(MongoUtils.idEq(detectorId), Updates.set("event_definition_enabled", eventDefinitionEnabled));
    }

    /**
     * Needs a non-null id and a mutable record before writing. Feature fields are converted to
     * BSON first. If no stored value changes, for example when every field already matches, this
     * throws instead of returning.
     */
    public DetectorConfig updateDetectorDefinition(DetectorConfig config) {
        assertConfigIdNotNull(config);
        scopedEntityMongoUtils.ensureMutability(config);

        List<Bson> featureFields = DetectorMappingService.toBson(config.featureFields());

        final Map<String, Object> updates = new HashMap<>();
        updates.put("name", config.name());
        updates.put("title", config.title());
        updates.put("description", config.description());
        updates.put("remediation_steps", config.remediationSteps());
        updates.put("time_field", config.timeField());
        updates.put("indices", config.indices());
        updates.put("feature_fields", featureFields);
        updates.put("category_field", config.categoryField());
        updates.put("detector_interval_minutes", config.detectorIntervalMinutes());
        updates.put("window_delay_minutes", config.windowDelayMinutes());
        updates.put("shingle_size", config.shingleSize());

        if (updateFields(MongoUtils.idEq(config.id()), updates)) {
            return this.getConfigurationById(config.id())
                    .orElseThrow(() -> new IllegalStateException("Detector not found for ID: " + config.name()));
        }

        throw new IllegalStateException("Unable to update Detector Configuration." + config.name());
    }

    public void ensureMutability(DetectorConfig config) {
        scopedEntityMongoUtils.ensureMutability(config);
    }

    public void forceDelete(String id) {
        scopedEntityMongoUtils.forceDelete(id);
    }

    /**
     * Throws NullPointerException with this message when the config has no id.
     */
    private static void assertConfigIdNotNull(DetectorConfig config) {
        Objects.requireNonNull(config.id(), "Detector Configuration ID must not be null");
    }

}
