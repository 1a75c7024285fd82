/*
 * Stores installation status documents in one MongoDB collection and reads back the one with the
 * newest updated_at. saveStatus empties the collection before inserting, so after a save the
 * collection holds only the new document unless something else writes at the same time.
 */
package org.zennoren.plugins.illuminate.installation.status;

import com.mongodb.client.result.DeleteResult;
import jakarta.inject.Inject;

import java.util.Optional;

import org.bson.Document;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;

public class DBIlluminateInstallationStatusService {

  public static final String COLLECTION_NAME = "illuminate_installation_status";
  private final MongoCollection<IlluminateInstallationStatus> collection;

  @Inject
  public DBIlluminateInstallationStatusService(final MongoCollections mongoCollections) {
    this.collection = mongoCollections.collection(COLLECTION_NAME, IlluminateInstallationStatus.class);
  }

  /**
   * Sorts newest updated_at first and keeps one document. An empty collection gives
   * Optional.empty.
   */
  public Optional<IlluminateInstallationStatus> getStatus() {
    final IlluminateInstallationStatus status = collection.find()
            .sort(SortOrder.DESCENDING.toBsonSort(IlluminateInstallationStatus.UPDATED_AT))
            .limit(1)
            .first();
    return Optional.ofNullable(status);
  }

  public IlluminateInstallationStatus saveStatus(final IlluminateInstallationStatus status) {
    deleteAllStatuses();
    final String id = MongoUtils.insertedIdAsString(collection.insertOne(status));
    // The argument may carry no id, so the returned copy is given the id that the insert produced.
    return status.toBuilder().id(id).build();
  }

  public long delete(final String id) {
    final DeleteResult deleteResult = collection.deleteOne(MongoUtils.idEq(id));
    return deleteResult.getDeletedCount();
  }

  void deleteAllStatuses() {
    // An empty filter document matches every document in the collection.
    collection.deleteMany(new Document());
  }
}
