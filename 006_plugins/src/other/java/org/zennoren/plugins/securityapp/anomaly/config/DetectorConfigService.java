/*
 * Stores detector configurations in the opensearch_anomaly_detectors MongoDB collection and
 * changes them field by field. Inserts go through a name check. Later updates address a document
 * either by its ObjectId or by its name, and apply a $set built by updateFields. Status updates
 * re-read the document by id after writing, and fall back to the passed config when nothing
 * matched. The unique index on the name key, created in the constructor, and the check in insert
 * both keep one configuration per name.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.anomaly.DetectorMappingService;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.joda.time.DateTime;
import org.mongojack.DBQuery;
import org.mongojack.DBSort;
import org.mongojack.JacksonDBCollection;
import org.mongojack.WriteResult;

public class DetectorConfigService {
    public static final String COLLECTION_NAME = "opensearch_anomaly_detectors";
    private final JacksonDBCollection<DetectorConfig, String> collection;

    @Inject
    public DetectorConfigService(MongoConnection mongoConnection, MongoJackObjectMapperProvider mongoMapper) {
        this.collection = JacksonDBCollection.wrap(
                mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                DetectorConfig.class,
                String.class,
                mongoMapper.get());

        // DetectorDefinition.FIELD_ID is "name", so this is a unique index on the name field, not
        // on the id.
        collection.createIndex(DBSort.asc(DetectorDefinition.FIELD_ID), new BasicDBObject("unique", true));
    }

    public boolean delete(DetectorConfig config) {
        assertConfigIdNotNull(config);
        // new ObjectId(...) throws IllegalArgumentException for a string that is not a valid
        // ObjectId hex value; the same applies to every id-based query below.
        final DBObject query = new BasicDBObject(DetectorConfig.FIELD_ID, new ObjectId(config.id()));
        final WriteResult<DetectorConfig, String> result = collection.remove(query);
        // Returns true only when exactly one document was removed; an id with no match returns
        // false rather than throwing.
        return result.getN() == 1;
    }

    public void updateOpenSearchId(DetectorConfig config, String detectorId) {
        assertConfigIdNotNull(config);
        final DBObject query = new BasicDBObject(DetectorConfig.FIELD_ID, new ObjectId(config.id()));
        final DBObject update = new BasicDBObject(DetectorConfig.FIELD_OPENSEARCH_ID,detectorId);
        // Returns nothing, so the caller is not told whether a document matched.
        updateFields(query,update);
    }

    public DetectorConfig updateCurrentStatus(DetectorConfig detectorConfig, String currentStatus, String errorMsg) {
        // Matches by name, which the unique index limits to one document, while the re-read below
        // goes by id.
        DBObject query = new BasicDBObject(DetectorConfig.FIELD_NAME, detectorConfig.name());
        BasicDBObject updates = new BasicDBObject(DetectorConfig.FIELD_CURRENT_STATUS, currentStatus);
        updates.append(DetectorConfig.FIELD_ENABLED,detectorConfig.enabled());
        // A null errorMsg is stored as null in error_message, which clears an earlier message
        // without removing the key.
        updates.append(DetectorConfig.FIELD_ERROR,errorMsg);

        //If it isn't enabled, then detector config should be reset
        if(!detectorConfig.enabled()) {
            // A disabled config is reset: was_created is set to false in the $set below, and a
            // separate update first removes the OpenSearch id and the last retrieval time.
            updates.append(DetectorConfig.FIELD_WAS_CREATED,false);
            // $unset ignores the values, so the empty strings only name the fields to drop. This
            // runs as its own update before the $set, so the two writes are not applied together.
            BasicDBObject unsetFields = new BasicDBObject(DetectorConfig.FIELD_OPENSEARCH_ID,"");
            unsetFields.append(DetectorConfig.FIELD_LAST_RESULTS_RETRIEVED,"");
            BasicDBObject unsetObject = new BasicDBObject("$unset",unsetFields);
            collection.update(query,unsetObject);
        }

        // Re-reads by id so the returned value reflects both writes. If nothing matched the name,
        // the argument comes back unchanged.
        if (updateFields(query, updates)) {
            return getConfigurationById(detectorConfig.id())
                    .orElseThrow(() -> new IllegalStateException("Error getting Updated value from " +
                    "the database"));
        }
        return detectorConfig;
    }

    public DetectorConfig updateCreatedStatus(DetectorConfig detectorConfig, String openSearchDetectorId) {
        DBObject query = new BasicDBObject(DetectorConfig.FIELD_NAME, detectorConfig.name());
        BasicDBObject updateCreated = new BasicDBObject(DetectorConfig.FIELD_WAS_CREATED, true);
        // Marks the record CREATED and stores the OpenSearch detector id in the same $set, so both
        // land in one write.
        updateCreated.append(DetectorConfig.FIELD_CURRENT_STATUS, "CREATED");
        updateCreated.append(DetectorConfig.FIELD_OPENSEARCH_ID,openSearchDetectorId);
        updateCreated.append(DetectorConfig.FIELD_ENABLED,detectorConfig.enabled());

        if (updateFields(query, updateCreated)) {
            return getConfigurationById(detectorConfig.id())
                    .orElseThrow(() -> new IllegalStateException("Error getting Updated value from " +
                            "the database"));
        }
        return detectorConfig;
    }

    /**
     * Wraps fieldSets in $set so only the listed keys change and the rest of the document stays.
     * Returns true when the write result counts at least one document.
     */
    private boolean updateFields(DBObject query, DBObject fieldSets) {
        BasicDBObject updates = new BasicDBObject("$set", fieldSets);
        final WriteResult<DetectorConfig, String> result = collection.update(query, updates);
        return result.getN() != 0;
    }

    public Optional<DetectorConfig> getConfigurationById(String id) {
        final BasicDBObject query = new BasicDBObject(DetectorConfig.FIELD_ID, new ObjectId(id));
        DetectorConfig conf = collection.findOne(query);
        return Optional.ofNullable(conf);
    }

    public Optional<DetectorConfig> getConfigurationByName(String name) {
        DBObject query = new BasicDBObject(DetectorConfig.FIELD_NAME, name);
        DetectorConfig conf = collection.findOne(query);
        return Optional.ofNullable(conf);
    }

    /**
     * Both conditions must hold: enabled is true and current_status is exactly RUNNING.
     */
    public List<DetectorConfig> enabledAndRunningDetectors() {
        DBQuery.Query query = DBQuery.and(
                DBQuery.is(DetectorConfig.FIELD_ENABLED, true),
                DBQuery.is(DetectorConfig.FIELD_CURRENT_STATUS, DetectorConfig.STATE_RUNNING));

        return collection.find(query).toArray();
    }

    public List<DetectorConfig> getConfigurations() {
        return this.collection.find().toArray();
    }

    public DetectorConfig saveDetectorConfiguration(DetectorDefinition definition) {
        // Maps the definition through DetectorMappingService, then goes through insert, so the
        // duplicate-name check applies.
        DetectorConfig config = DetectorMappingService.mapDetectorToConfig(definition);
        return insert(config);
    }

    public DetectorConfig insert(DetectorConfig config) {
        // Throws before inserting when a document with this name already exists.
        getConfigurationByName(config.name()).ifPresent(current -> {
            throw new IllegalStateException("Detector Configuration Already Exists. " + config.name());
        });

        final WriteResult<DetectorConfig, String> result = collection.insert(config);
        return result.getSavedObject();
    }

    /**
     * detectorId is this collection's document id, because it is matched against id as an
     * ObjectId. The time is converted to java.util.Date for storage.
     */
    public void updateDetectorLastRetrieved(String detectorId, DateTime lastDateTime) {
        final DBObject query = new BasicDBObject(DetectorConfig.FIELD_ID, new ObjectId(detectorId));
        final DBObject update = new BasicDBObject(DetectorConfig.FIELD_LAST_RESULTS_RETRIEVED,lastDateTime.toDate());
        updateFields(query, update);
    }

    public DetectorConfig updateDetectorDefinition(DetectorConfig config) {
        // Feature fields are converted to DBObjects first so the $set stores them as documents.
        List<DBObject> featureFields = DetectorMappingService.toDbObjects(config.featureFields());
        // Uses DetectorDefinition key names. FIELD_ID there is "name", so the stored name is
        // rewritten to config.name(). Remediation steps are not part of this update.
        final BasicDBObject fields = new BasicDBObject(DetectorDefinition.FIELD_ID, config.name())
                .append(DetectorDefinition.FIELD_TITLE,config.title())
                .append(DetectorDefinition.FIELD_DESCRIPTION,config.description())
                .append(DetectorDefinition.FIELD_TIME_FIELD,config.timeField())
                .append(DetectorDefinition.FIELD_INDICES,config.indices())
                .append(DetectorDefinition.FIELD_FEATURE_FIELDS,featureFields)
                .append(DetectorDefinition.FIELD_CATEGORY_FIELD,config.categoryField())
                .append(DetectorDefinition.FIELD_DETECTOR_INTERVAL_MINUTES,config.detectorIntervalMinutes())
                .append(DetectorDefinition.FIELD_WINDOW_DELAY_MINUTES,config.windowDelayMinutes())
                .append(DetectorDefinition.FIELD_SHINGLE_SIZE,config.shingleSize());

        final DBObject query = new BasicDBObject(DetectorConfig.FIELD_ID, new ObjectId(config.id()));

        if (updateFields(query, fields)) {
            return getConfigurationById(config.id())
                    .orElseThrow(() -> new IllegalStateException("Detector not found for ID: " + config.name()));
        }
        // Unlike the status updates, finding no document for the id is an error here.
        throw new IllegalStateException("Unable to update Detector Configuration." + config.name());
    }

    /**
     * Throws NullPointerException with this message before any query is built from a null id.
     */
    private static void assertConfigIdNotNull(DetectorConfig config) {
        Objects.requireNonNull(config.id(), "Detector Configuration ID must not be null");
    }

}
