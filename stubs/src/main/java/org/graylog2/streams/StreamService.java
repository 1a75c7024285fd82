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
            final String description = document.getString("description");
            streams.add(new Stream() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getTitle() {
                    return title;
                }

                @Override
                public String getDescription() {
                    return description;
                }
            });
        }
        return streams.stream();
    }

    /** The title of the stream with the given id; null when there is none. */
    public String streamTitleFromCache(String streamId) {
        if (streamId == null || !org.bson.types.ObjectId.isValid(streamId)) {
            return null;
        }
        final Document document = mongoConnection.getMongoDatabase().getCollection("streams")
                .find(new Document("_id", new org.bson.types.ObjectId(streamId))).first();
        return document == null ? null : document.getString("title");
    }

    public java.util.stream.Stream<String> streamAllIds() {
        return streamAllDTOs().map(Stream::getId);
    }
}
