/*
 * Stores anomaly detector configurations in a MongoDB collection and keeps their run state,
 * OpenSearch detector link and event definition link current. Writes take three routes:
 * scoped-entity helpers for create, delete and mutability checks; updateFields for batches of $set
 * values; and direct updateOne calls for unsets and event definition fields. The status updates
 * select by name but re-read by id, so the name and id given must belong to the same document.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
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

public class DetectorConfigService {

    public static final String COLLECTION_NAME = "opensearch_anomaly_detectors";
    private final MongoCollection<DetectorConfig> collection;

    private final MongoUtils<DetectorConfig> mongoUtils;
    private final ScopedEntityMongoUtils<DetectorConfig> scopedEntityMongoUtils;

    @Inject
    public DetectorConfigService(MongoCollections mongoCollections, EntityScopeService entityScopeService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, DetectorConfig.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.scopedEntityMongoUtils = mongoCollections.scopedEntityUtils(collection, entityScopeService);
        // The unique index on name means MongoDB itself rejects a second document with the same
        // name, in addition to the lookup in saveDetector. Creating an index that already exists
        // with the same options changes nothing, so running this on every construction is
        // harmless.
        collection.createIndex(SortOrder.ASCENDING.toBsonSort("name"), new IndexOptions().unique(true));
    }

    public boolean delete(DetectorConfig config) {
        assertConfigIdNotNull(config);
        return this.scopedEntityMongoUtils.deleteById(config.id());
    }

    public void updateOpenSearchId(DetectorConfig config, String detectorId){
        // Fails before writing when the config has no id, then sets only the OpenSearch detector
        // id.
        assertConfigIdNotNull(config);
        Map<String, Object> updates = new HashMap<>();
        updates.put("opensearch_detector_id", detectorId);
        updateFields(MongoUtils.idEq(Objects.requireNonNull(config.id())), updates);
    }

    /**
     * When the config is disabled, a separate updateOne first removes the OpenSearch id and the
     * last retrieval time, and was_created is set to false in the batch. The stored copy is read
     * back only if the $set batch changed something. If every value already matched, the passed-in
     * config is returned unchanged.
     */
    public DetectorConfig updateCurrentStatus(DetectorConfig detectorConfig, String currentStatus, String errorMsg){
        var query = Filters.eq("name", detectorConfig.name());
        Map<String, Object> updates = new HashMap<>();
        updates.put("current_status", currentStatus);
        updates.put("queue_place", detectorConfig.queuePlace());
        updates.put("enabled", detectorConfig.enabled());
        updates.put("error_message", errorMsg);

        if (!detectorConfig.enabled()) {
            updates.put("was_created", false);
            var unsets = Updates.combine(Updates.unset("opensearch_detector_id"), Updates.unset("last_anomaly_results_retrieved"));
            this.collection.updateOne(query, unsets);
        }
        if (updateFields(query, updates)){
            return getConfigurationById(detectorConfig.id()).orElseThrow(() -> new IllegalStateException("Error getting Updated value from the database"));
        }
        return detectorConfig;
    }

    /**
     * Marks the detector as created with status CREATED and stores the OpenSearch id. The return
     * follows the same re-read-or-return-input rule as updateCurrentStatus.
     */
    public DetectorConfig updateCreatedStatus(DetectorConfig detectorConfig, String openSearchDetectorId){
        var query = Filters.eq("name", detectorConfig.name());
        Map<String, Object> updates = new HashMap<>();
        updates.put("was_created", true);
        updates.put("current_status", "CREATED");
        updates.put("opensearch_detector_id", openSearchDetectorId);
        updates.put("enabled", detectorConfig.enabled());

        if (updateFields(query, updates)){
            return getConfigurationById(detectorConfig.id()).orElseThrow(() -> new IllegalStateException("Error getting Updated value from the database"));
        }
        return detectorConfig;
    }

    public long getInitializingDetectorCount() {
        var query = Filters.eq("current_status", "INIT");
        return this.collection.countDocuments(query);
    }

    /**
     * Folds each entry into one combined update, starting from an empty document. It returns true
     * only when at least one document was modified. Example: setting enabled to true on a document
     * that is already enabled modifies 0 documents and returns false.
     */
    private boolean updateFields(Bson query, Map<String, Object> fieldValues) {
        Bson updates = new Document();
        for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
            updates = Updates.combine(updates, Updates.set(entry.getKey(), entry.getValue()));
        }
        return this.collection.updateMany(query, updates).getModifiedCount() != 0;
    }

    public Optional<DetectorConfig> getConfigurationById(String id) {
        return this.mongoUtils.getById(id);
    }

    /**
     * Empty both when no document has the id and when the scoped-entity helper reports the config
     * as not mutable.
     */
    public Optional<DetectorConfig> getMutableConfigurationById(String id) {
        return this.mongoUtils.getById(id)
                              .filter(this.scopedEntityMongoUtils::isMutable);
    }

    public Optional<DetectorConfig> getConfigurationByName(String name) {
        Bson query = Filters.eq("name", name);
        // The unique name index means at most one document can match.
        return Optional.ofNullable(this.collection.find(query).first());
    }

    public List<DetectorConfig> enabledDetectors() {
        var query = Filters.eq("enabled", true);
        return MongoUtils.stream(this.collection.find(query)).toList();
    }

    public List<DetectorConfig> enabledAndRunningDetectors() {
        var query = Filters.and(Filters.eq("enabled", true), Filters.eq("current_status", "RUNNING"));
        return MongoUtils.stream(this.collection.find(query)).toList();
    }

    public List<DetectorConfig> getConfigurations() {
        return MongoUtils.stream(this.collection.find()).toList();
    }

    /**
     * Callers must close the returned stream, as the annotation requires. EventProcedureService
     * does this with try-with-resources.
     */
    @MustBeClosed
    public Stream<DetectorConfig> streamByQuery(Bson query) {
        return MongoUtils.stream(this.collection.find(query));
    }

    public DetectorConfig saveDetectorConfiguration(DetectorDefinition definition){
        var config = DetectorMappingService.mapDetectorToConfig(definition);
        return saveDetector(config);
    }

    /**
     * Throws IllegalStateException when the name is already stored. The returned copy carries the
     * id produced by the scoped create.
     */
    public DetectorConfig saveDetector(DetectorConfig config) {
        getConfigurationByName(config.name()).ifPresent(current -> {
            throw new IllegalStateException("Detector Configuration Already Exists. "+config.name());
        });
        String id = this.scopedEntityMongoUtils.create(config);
        return config.toBuilder().id(id).build();
    }

    public void updateDetectorLastRetrieved(String detectorId, DateTime lastDateTime){
        // Joda time is converted to java.util.Date so the value is written as a BSON date.
        updateFields(MongoUtils.idEq(detectorId), Map.of("last_anomaly_results_retrieved", lastDateTime.toDate()));
    }

    public void clearEventDefinition(String detectorId){
        final var updates = Updates.combine(
                Updates.set("event_definition_enabled", false),
                Updates.set("event_definition_id", null)
        );
        // event_definition_enabled is first set to false through updateFields. The updateOne below
        // then sets it again and nulls the definition id in a single write.
        updateFields(MongoUtils.idEq(detectorId), Map.of("event_definition_enabled", false));
        collection.updateOne(MongoUtils.idEq(detectorId), updates);
    }

    public void setAndEnableEventDefinitionId(String detectorId, String eventDefinitionId, boolean enabled){
        // A null id is stored as null, which detaches the definition. A non-null id must be a
        // valid hex ObjectId or the constructor throws.
        var eventDefinitionObjId = eventDefinitionId != null ? new ObjectId(eventDefinitionId) : null;
        final var updates = Updates.combine(
                Updates.set("event_definition_id", eventDefinitionObjId),
                Updates.set("event_definition_enabled", enabled)
        );
        collection.updateOne(MongoUtils.idEq(detectorId), updates);
    }

    public void setEventDefinitionEnabled(String detectorId, boolean eventDefinitionEnabled){
        collection.updateOne(MongoUtils.idEq(detectorId), Updates.set("event_definition_enabled", eventDefinitionEnabled));
    }

    /**
     * Requires an id and a mutable entity before writing. It overwrites every listed field, with
     * feature fields converted to BSON first. The read-back happens even when nothing changed, and
     * a missing document raises IllegalStateException naming the detector.
     */
    public DetectorConfig updateDetectorDefinition(DetectorConfig config) {
        assertConfigIdNotNull(config);
        this.scopedEntityMongoUtils.ensureMutability(config);
        var featureFields = DetectorMappingService.toBson(config.featureFields());

        Map<String, Object> updates = new HashMap<>();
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
        updates.put("event_procedure_id", config.eventProcedureId());

        updateFields(MongoUtils.idEq(config.id()), updates);
        return getConfigurationById(config.id()).orElseThrow(() -> new IllegalStateException("Detector not found for ID: " + config.name()));
    }

    public void ensureMutability(DetectorConfig config){
        this.scopedEntityMongoUtils.ensureMutability(config);
    }

    /**
     * Takes a bare id, whereas delete first requires the config to carry one.
     */
    public void forceDelete(String id){
        this.scopedEntityMongoUtils.forceDelete(id);
    }

    /**
     * Throws NullPointerException with this message before any database call when the config has
     * no id.
     */
    private static void assertConfigIdNotNull(DetectorConfig config){
        Objects.requireNonNull(config.id(), "Detector Configuration ID must not be null");
    }
}
