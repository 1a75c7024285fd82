// Stand-in for the host server's output store: the server that loads the plug-ins is not part of this project.
package org.graylog2.streams;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.streams.Output;

import java.util.LinkedHashMap;
import java.util.Map;

/** The outputs the host stores in the "outputs" collection. */
@Singleton
public class OutputService {
    public static final String COLLECTION_NAME = "outputs";

    private final MongoConnection mongoConnection;

    @Inject
    public OutputService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    public Output load(String id) throws NotFoundException {
        final Document document = ObjectId.isValid(id)
                ? mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME).find(new Document("_id", new ObjectId(id))).first()
                : null;
        if (document == null) {
            throw new NotFoundException("Couldn't find output with id " + id);
        }
        final Document configuration = document.get("configuration", Document.class);
        final Map<String, Object> values = configuration == null ? Map.of() : new LinkedHashMap<>(configuration);
        return OutputImpl.create(id, document.getString("title"), document.getString("type"), values);
    }

    /** Stores the output and gives it an id. */
    public Output create(String title, String type, Map<String, Object> configuration) {
        final Document document = new Document("title", title).append("type", type).append("configuration", new Document(configuration));
        mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME).insertOne(document);
        return OutputImpl.create(document.getObjectId("_id").toHexString(), title, type, configuration);
    }

    public void destroy(Output output) {
        if (ObjectId.isValid(output.getId())) {
            mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME).deleteOne(new Document("_id", new ObjectId(output.getId())));
        }
    }
}
