// Stand-in for the host server's inputs: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.graylog2.database.MongoConnection;

/** Reads the configured inputs from the "inputs" collection. */
public class InputService {
    private final MongoConnection mongoConnection;

    @Inject
    public InputService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    public List<Input> all() {
        final List<Input> inputs = new ArrayList<>();
        for (Document document : mongoConnection.getMongoDatabase().getCollection("inputs").find()) {
            final String id = document.getObjectId("_id").toHexString();
            final String title = document.getString("title");
            inputs.add(new Input() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getTitle() {
                    return title;
                }
            });
        }
        return inputs;
    }
}
