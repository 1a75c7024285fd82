// Stand-in for the host server's input status service: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs.persistence;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;

import java.util.Optional;

/** Stores each input's state data (checkpoints) in the "input_status" collection. */
@Singleton
public class InputStatusService {
    private final MongoCollection<InputStatusRecord> collection;

    @Inject
    public InputStatusService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection("input_status", InputStatusRecord.class);
    }

    public Optional<InputStatusRecord> get(String inputId) {
        return Optional.ofNullable(collection.find(Filters.eq("_id", inputId)).first());
    }

    public InputStatusRecord save(InputStatusRecord record) {
        collection.replaceOne(Filters.eq("_id", record.inputId()), record, new ReplaceOptions().upsert(true));
        return record;
    }

    public int delete(String inputId) {
        return (int) collection.deleteOne(Filters.eq("_id", inputId)).getDeletedCount();
    }
}
