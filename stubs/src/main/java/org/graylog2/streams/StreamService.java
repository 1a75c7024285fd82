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
            streams.add(toStream(document));
        }
        return streams.stream();
    }

    /** Index sets of the loaded streams; injected by Guice. */
    @Inject
    org.graylog2.indexer.indexset.IndexSetService indexSetService;

    public Stream load(String id) throws org.graylog2.database.NotFoundException {
        final Document document = id == null || !org.bson.types.ObjectId.isValid(id) ? null
                : mongoConnection.getMongoDatabase().getCollection("streams").find(new Document("_id", new org.bson.types.ObjectId(id))).first();
        if (document == null) {
            throw new org.graylog2.database.NotFoundException("Stream <" + id + "> not found");
        }
        return toStream(document);
    }

    /** The streams with exactly this title; titles need not be unique. */
    public List<Stream> loadAllByTitle(String title) {
        return streamAllDTOs().filter(s -> title != null && title.equals(s.getTitle())).toList();
    }

    public java.util.stream.Stream<Stream> streamDTOByIds(java.util.Collection<String> ids) {
        return streamAllDTOs().filter(s -> ids.contains(s.getId()));
    }

    /** The ids of the server's own streams (immutable scope); with includeDefaultStream, also the default stream's. */
    public java.util.Set<String> getSystemStreamIds(boolean includeDefaultStream) {
        return streamAllDTOs()
                .filter(s -> "GRAYLOG_IMMUTABLE_SCOPE".equals(s.getScope()) || (includeDefaultStream && s instanceof StreamImpl impl && impl.isDefault()))
                .map(Stream::getId)
                .collect(java.util.stream.Collectors.toSet());
    }

    /** Stores the stream (its id, if set, is kept) and returns the id. */
    public String save(Stream stream) throws org.graylog2.plugin.database.ValidationException {
        if (stream.getTitle() == null || stream.getTitle().isBlank()) {
            throw new org.graylog2.plugin.database.ValidationException("A stream needs a title");
        }
        final org.bson.types.ObjectId id = stream.getId() == null ? new org.bson.types.ObjectId() : new org.bson.types.ObjectId(stream.getId());
        final Document document = new Document("_id", id)
                .append("title", stream.getTitle())
                .append("description", stream.getDescription())
                .append("scope", stream.getScope())
                .append("index_set_id", stream.getIndexSetId());
        if (stream instanceof StreamImpl impl) {
            document.append("disabled", impl.disabled())
                    .append("created_at", impl.createdAt() == null ? null : impl.createdAt().toDate())
                    .append("creator_user_id", impl.creatorUserId())
                    .append("matching_type", impl.matchingType() == null ? null : impl.matchingType().name())
                    .append("remove_matches_from_default_stream", impl.removeMatchesFromDefaultStream())
                    .append("is_default", impl.isDefault())
                    .append("categories", impl.categories());
        }
        mongoConnection.getMongoDatabase().getCollection("streams")
                .replaceOne(new Document("_id", id), document, new com.mongodb.client.model.ReplaceOptions().upsert(true));
        return id.toHexString();
    }

    private Stream toStream(Document document) {
        final String indexSetId = document.getString("index_set_id");
        final org.graylog2.indexer.indexset.IndexSet indexSet = indexSetService == null || indexSetId == null ? null
                : indexSetService.get(indexSetId).map(org.graylog2.indexer.indexset.MongoIndexSet::new).orElse(null);
        final java.util.Date createdAt = document.getDate("created_at");
        final String matchingType = document.getString("matching_type");
        return StreamImpl.builder()
                .id(document.getObjectId("_id").toHexString())
                .title(document.getString("title"))
                .description(document.getString("description"))
                .scope(document.getString("scope"))
                .disabled(Boolean.TRUE.equals(document.getBoolean("disabled")))
                .createdAt(createdAt == null ? null : new org.joda.time.DateTime(createdAt, org.joda.time.DateTimeZone.UTC))
                .creatorUserId(document.getString("creator_user_id"))
                .matchingType(matchingType == null ? Stream.MatchingType.DEFAULT : Stream.MatchingType.valueOf(matchingType))
                .removeMatchesFromDefaultStream(Boolean.TRUE.equals(document.getBoolean("remove_matches_from_default_stream")))
                .indexSetId(indexSetId)
                .isDefault(Boolean.TRUE.equals(document.getBoolean("is_default")))
                .indexSet(indexSet)
                .categories(document.getList("categories", String.class))
                .build();
    }

    /** Stream id to title, for the ids of stored streams. */
    public java.util.Map<String, String> loadStreamTitles(java.util.Collection<String> streamIds) {
        final java.util.Map<String, String> titles = new java.util.HashMap<>();
        final var ids = streamIds.stream().filter(org.bson.types.ObjectId::isValid).map(org.bson.types.ObjectId::new).toList();
        for (Document document : mongoConnection.getMongoDatabase().getCollection("streams").find(new Document("_id", new Document("$in", ids)))) {
            titles.put(document.getObjectId("_id").toHexString(), document.getString("title"));
        }
        return titles;
    }

    /** The title of the stream with the given id; null when there is none. */
    public String streamTitleFromCache(String streamId) {
        if (streamId == null || !org.bson.types.ObjectId.isValid(streamId)) {
            return null;
        }
        // Each call in this stub reads the title straight from the streams collection and keeps no
        // cache, unlike the host server's StreamService, which answers this method from a cache of
        // stream titles.
        final Document document = mongoConnection.getMongoDatabase().getCollection("streams")
                .find(new Document("_id", new org.bson.types.ObjectId(streamId))).first();
        return document == null ? null : document.getString("title");
    }

    public java.util.stream.Stream<String> streamAllIds() {
        return streamAllDTOs().map(Stream::getId);
    }

    public List<Stream> loadAll() {
        return streamAllDTOs().toList();
    }

    public List<Stream> loadAllWithIndexSet(String indexSetId) {
        return streamAllDTOs().filter(s -> java.util.Objects.equals(indexSetId, s.getIndexSetId())).toList();
    }

    /** Whether users may edit the stream: the server's own streams (default and immutable scope) they may not. */
    public boolean isEditable(String streamId) {
        return !getSystemStreamIds(true).contains(streamId);
    }

    /** Grants of stored entities; injected by Guice. */
    @Inject
    org.zennoren.security.DBGrantService grantService;

    /** Stores a new stream with its rules (the stand-in keeps none) and makes the user its owner. */
    public String saveWithRulesAndOwnership(Stream stream, java.util.Collection<?> streamRules, org.graylog2.plugin.database.users.User user)
            throws org.graylog2.plugin.database.ValidationException {
        final String id = save(stream);
        grantService.ensure(org.zennoren.grn.GRNTypes.USER.toGRN(user.getId()), org.zennoren.security.Capability.OWN,
                org.zennoren.grn.GRNTypes.STREAM.toGRN(id), user.getName());
        return id;
    }
}
