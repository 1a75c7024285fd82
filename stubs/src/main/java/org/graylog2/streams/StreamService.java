// Stand-in for the host server's streams: the server that loads the plug-ins is not part of this project.
package org.graylog2.streams;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.streams.Stream;

/** Reads the streams from the "streams" collection. */
public class StreamService {
    private final MongoConnection mongoConnection;

    @Inject
    public StreamService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    public java.util.stream.Stream<Stream> streamAllDTOs() {
        final List<Stream> streams = new ArrayList<>();
        for (Document document : mongoConnection.getMongoDatabase().getCollection("streams").find()) {
            final String id = document.getObjectId("_id").toHexString();
            final String title = document.getString("title");
            streams.add(new Stream() {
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
        return streams.stream();
    }

    public java.util.stream.Stream<String> streamAllIds() {
        return streamAllDTOs().map(Stream::getId);
    }
}
