// Stand-in for the host server's auth service backend store: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

import java.util.Optional;

/** The configured auth service backends, in the "auth_service_backends" collection. */
@Singleton
public class DBAuthServiceBackendService {
    public static final String COLLECTION_NAME = "auth_service_backends";

    private final org.graylog2.database.MongoCollection<AuthServiceBackendDTO> collection;
    private final MongoUtils<AuthServiceBackendDTO> mongoUtils;

    @Inject
    public DBAuthServiceBackendService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AuthServiceBackendDTO.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public Optional<AuthServiceBackendDTO> get(String id) {
        return ObjectId.isValid(id) ? mongoUtils.getById(id) : Optional.empty();
    }

    /** All stored backends; the caller closes the stream. */
    @com.google.errorprone.annotations.MustBeClosed
    public java.util.stream.Stream<AuthServiceBackendDTO> streamAll() {
        return MongoUtils.stream(collection.find());
    }

    public AuthServiceBackendDTO save(AuthServiceBackendDTO backend) {
        return mongoUtils.save(backend);
    }
}
