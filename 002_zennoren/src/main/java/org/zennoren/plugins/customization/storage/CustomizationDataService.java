/*
 * Reads, writes and deletes customization records in the customization_data collection. Records
 * are grouped by their type field and split into default and non-default by is_default, with an
 * absent flag counting as non-default. save keys writes by id and inserts when no id is set.
 * saveOnlyOfType replaces the first record that matches the type and flag, or inserts one if none
 * match.
 */
package org.zennoren.plugins.customization.storage;

import com.google.common.primitives.Ints;
import com.mongodb.WriteConcern;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

@Singleton
class CustomizationDataService {

  public static final String COLLECTION_NAME = "customization_data";

  private final MongoCollection<CustomizationDataRecord> collection;
  private final MongoUtils<CustomizationDataRecord> mongoUtils;

  @Inject
  public CustomizationDataService(final MongoCollections mongoCollections) {
    this.collection = mongoCollections.collection(COLLECTION_NAME, CustomizationDataRecord.class);
    this.mongoUtils = mongoCollections.utils(collection);
  }

  public List<CustomizationDataRecord> getAllByType(String type) {
    // Boolean.compare puts false before true, and a null flag counts as false, so non-default
    // records come first and default ones last. The sort is stable, so each group keeps the
    // database order.
    return collection.find(Filters.eq("type", type))
            .into(new ArrayList<>())
            .stream().sorted((a, b) -> Boolean.compare(Boolean.TRUE.equals(a.isDefault()), Boolean.TRUE.equals(b.isDefault()))).toList();
  }

  public Optional<CustomizationDataRecord> getById(String id) {
    return mongoUtils.getById(id);
  }

  private Bson getFilterFor(String type, boolean isDefault) {
    // Matching is_default to null also matches documents that lack the field, so absent flags fall
    // in the non-default group.
    return isDefault ? Filters.and(Filters.eq("type", type), Filters.eq("is_default", true)) : Filters.and(Filters.eq("type", type),
            Filters.or(Filters.eq("is_default", false), Filters.eq("is_default", null)));
  }

  public CustomizationDataRecord saveOnlyOfType(CustomizationDataRecord dataRecord) throws CustomizationStorageException {
    // Waits for a journaled write. The record is returned as passed, so an id created by the
    // upsert does not appear in it.
    UpdateResult save = collection.withWriteConcern(WriteConcern.JOURNALED)
            .replaceOne(
                    getFilterFor(dataRecord.type(), Boolean.TRUE.equals(dataRecord.isDefault())),
                    dataRecord, new ReplaceOptions().upsert(true)
            );
    if (save.wasAcknowledged()) {
      return dataRecord;
    } else {
      throw new CustomizationStorageException("Failed to save customization data");
    }
  }

  public CustomizationDataRecord save(CustomizationDataRecord dataRecord) throws CustomizationStorageException {
    // No id means a new document, and the inserted id is attached to a copy built with toBuilder,
    // since records are immutable.
    if (dataRecord.id() == null) {
      InsertOneResult result = collection.insertOne(dataRecord);
      if (result.wasAcknowledged()) {
        return dataRecord.toBuilder().id(MongoUtils.insertedIdAsString(result)).build();
      } else {
        throw new CustomizationStorageException("Failed to save customization data");
      }

    } else {
      // Upsert, so an id with no document yet creates one under that id instead of failing.
      UpdateResult result = collection.replaceOne(
              MongoUtils.idEq(dataRecord.id()),
              dataRecord, new ReplaceOptions().upsert(true)
      );

      if (!result.wasAcknowledged()) {
        throw new CustomizationStorageException("Failed to save customization data");
      }
      return dataRecord;
    }
  }

  public int deleteOne(String id) {
    return mongoUtils.deleteById(id) ? 1 : 0;
  }

  public int deleteAllByType(String type, boolean isDefault) {
    final long deletedCount = collection.deleteMany(
            getFilterFor(type, isDefault)
    ).getDeletedCount();
    // Clamps the long count into int range rather than wrapping.
    return Ints.saturatedCast(deletedCount);
  }
}
