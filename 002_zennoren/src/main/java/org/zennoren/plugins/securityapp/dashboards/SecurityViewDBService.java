package org.zennoren.plugins.securityapp.dashboards;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.stream.Stream;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.mongojack.DBQuery;

/**
 * The views the Security app ships ("security_views" collection).
 */
public class SecurityViewDBService {
    public static final String COLLECTION_NAME = "security_views";

    private final MongoCollection<SecurityView> collection;
    private final MongoUtils<SecurityView> mongoUtils;

    @Inject
    public SecurityViewDBService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, SecurityView.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    public Optional<SecurityView> get(String id) {
        return ObjectId.isValid(id) ? mongoUtils.getById(id) : Optional.empty();
    }

    /** Inserts the view or replaces the one with the same id. */
    public SecurityView save(SecurityView view) {
        return mongoUtils.save(view);
    }

    /**
     * The views that match the query; the caller closes the stream. The views are only ever read
     * all at once, so only the empty query is taken.
     */
    public Stream<SecurityView> streamViews(DBQuery.Query query) {
        if (!query.conditions().isEmpty()) {
            throw new IllegalArgumentException("Security views are only read all at once");
        }
        return MongoUtils.stream(collection.find());
    }

    /** Whether a view with the id was there and is deleted. */
    public boolean deleteOneById(String id) {
        return ObjectId.isValid(id) && mongoUtils.deleteById(id);
    }
}
