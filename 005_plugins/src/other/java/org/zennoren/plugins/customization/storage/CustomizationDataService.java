/*
 * Reads and writes customization records in the customization_data MongoDB collection through
 * MongoJack, keyed by ObjectId and grouped by a type field. Lookups and deletes by id parse the id
 * string into an ObjectId first. Writes throw CustomizationStorageException when the server does
 * not acknowledge them.
 */
package org.zennoren.plugins.customization.storage;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.WriteConcern;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.bson.types.ObjectId;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.mongojack.DBQuery;
import org.mongojack.JacksonDBCollection;
import org.mongojack.WriteResult;

@Singleton
class CustomizationDataService {
    public static final String COLLECTION_NAME = "customization_data";

    private final JacksonDBCollection<CustomizationDataRecord, ObjectId> customizationCollection;

    @Inject
    public CustomizationDataService(MongoConnection mongoConnection, MongoJackObjectMapperProvider objectMapperProvider) {
        final DB mongoDatabase = mongoConnection.getDatabase();
        final DBCollection collection = mongoDatabase.getCollection(COLLECTION_NAME);

        // Records map to documents through the injected MongoJack object mapper, with ObjectId as
        // the id type.
        this.customizationCollection = JacksonDBCollection.wrap(collection,
                CustomizationDataRecord.class,
                ObjectId.class,
                objectMapperProvider.get());
    }

    public List<CustomizationDataRecord> getAllByType(String type) {
        return this.customizationCollection.find(DBQuery.is("type", type)).toArray();
    }

    public Optional<CustomizationDataRecord> getById(String id) {
        // new ObjectId throws IllegalArgumentException if the string is not a valid 24-character
        // hex id; a well-formed id with no matching document gives an empty Optional.
        return Optional.ofNullable(this.customizationCollection.findOneById(new ObjectId(id)));
    }

    public CustomizationDataRecord saveOnlyOfType(CustomizationDataRecord customizationDataRecord) throws CustomizationStorageException {
        // Upsert on the type field, single-document and journaled: it replaces the first record of
        // that type, or inserts one if none exists, so repeated calls keep one record per type as
        // long as there were no duplicates already.
        final WriteResult<CustomizationDataRecord, ObjectId> save = this.customizationCollection.update(DBQuery.is("type", customizationDataRecord.type()), customizationDataRecord, true, false, WriteConcern.JOURNALED);

        if (save.wasAcknowledged()) {
            // Returns the argument itself, not a reloaded document.
            return customizationDataRecord;
        } else {
            throw new CustomizationStorageException("Failed to save customization data");
        }
    }

    public CustomizationDataRecord save(CustomizationDataRecord customizationDataRecord) throws CustomizationStorageException {
        final WriteResult<CustomizationDataRecord, ObjectId> save = this.customizationCollection.save(customizationDataRecord);

        if (save.wasAcknowledged()) {
            return save.getSavedObject();
        } else {
            throw new CustomizationStorageException("Failed to save customization data");
        }
    }

    public int deleteOne(String id) {
        final WriteResult<CustomizationDataRecord, ObjectId> delete = this.customizationCollection.removeById(new ObjectId(id));
        // Number of documents removed, 1 or 0 since the match is by id.
        return delete.getN();
    }

    public int deleteAllByType(String type) {
        final WriteResult<CustomizationDataRecord, ObjectId> delete = this.customizationCollection.remove(DBQuery.is("type", type));
        // Count of all records of that type that were removed; 0 when none match.
        return delete.getN();
    }
}
