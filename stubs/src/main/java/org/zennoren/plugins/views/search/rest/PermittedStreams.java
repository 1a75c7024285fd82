// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.rest;

import com.mongodb.client.model.Projections;
import jakarta.inject.Inject;
import org.bson.Document;
import org.graylog2.database.MongoConnection;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/** The ids of the message streams (collection "streams") a user may read. */
public class PermittedStreams {
    private final MongoConnection mongoConnection;

    @Inject
    public PermittedStreams(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    public Set<String> loadAllMessageStreams(Predicate<String> isStreamIdPermitted) {
        final Set<String> ids = new HashSet<>();
        for (Document d : mongoConnection.getMongoDatabase().getCollection("streams").find().projection(Projections.include("_id"))) {
            final String id = String.valueOf(d.get("_id"));
            if (isStreamIdPermitted.test(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
