/*
 * Reads and writes team sync configurations in one MongoDB collection, found by their auth service
 * backend id. The constructor puts a unique index on that field, so a second configuration for the
 * same backend is refused by the database. getForAuthService and both delete methods filter on
 * that same field. streamAll walks the whole collection.
 */
package org.zennoren.plugins.security.teams.sync;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.stream.Stream;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.zennoren.security.authservice.AuthServiceBackendDTO;

/**
 * Stores team sync configurations in "team_sync_backends", at most one per auth service backend.
 */
public class DBTeamSyncBackendsService {
    public static final String COLLECTION_NAME = "team_sync_backends";
    private static final String FIELD_AUTH_SERVICE_BACKEND_ID = "auth_service_backend_id";

    private final MongoCollection<TeamSyncBackendDTO> collection;
    private final MongoUtils<TeamSyncBackendDTO> mongoUtils;

    @Inject
    public DBTeamSyncBackendsService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, TeamSyncBackendDTO.class);
        this.mongoUtils = mongoCollections.utils(collection);
        // Runs on every construction; MongoDB treats creating an existing index with the same
        // options as a no-op.
        collection.createIndex(Indexes.ascending(FIELD_AUTH_SERVICE_BACKEND_ID), new IndexOptions().unique(true));
    }

    public TeamSyncBackendDTO save(TeamSyncBackendDTO teamSyncBackend) {
        return mongoUtils.save(teamSyncBackend);
    }

    public Optional<TeamSyncBackendDTO> getForAuthService(AuthServiceBackendDTO authServiceBackend) {
        // The unique index lets at most one document match. first() returns null when none does,
        // which becomes an empty Optional.
        return Optional.ofNullable(collection.find(Filters.eq(FIELD_AUTH_SERVICE_BACKEND_ID, authServiceBackend.id())).first());
    }

    /**
     * True when a configuration was deleted.
     */
    public boolean deleteForAuthService(AuthServiceBackendDTO authServiceBackend) {
        return deleteByAuthServiceBackendId(authServiceBackend.id());
    }

    public boolean deleteByAuthServiceBackendId(String authServiceBackendId) {
        // deleteOne removes at most one match. A deleted count of 0 means no configuration existed
        // for that id, and the result is false.
        return collection.deleteOne(Filters.eq(FIELD_AUTH_SERVICE_BACKEND_ID, authServiceBackendId)).getDeletedCount() > 0;
    }

    /**
     * The caller must close the returned stream to release the underlying cursor.
     */
    @MustBeClosed
    public Stream<TeamSyncBackendDTO> streamAll() {
        // The stream wraps an open cursor, so it must be closed, for example with
        // try-with-resources.
        return MongoUtils.stream(collection.find());
    }
}
