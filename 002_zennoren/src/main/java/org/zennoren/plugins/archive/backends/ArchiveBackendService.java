package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.bson.conversions.Bson;
import org.zennoren.plugins.archive.metadata.db.PaginatedList;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.mongojack.DBQuery;
import org.mongojack.DBSort;
import org.mongojack.internal.util.SerializationUtils;

/**
 * Stores the archive backend configurations (collection "archive_backends"). Titles are unique, so
 * saving a second backend with a taken title fails with a DuplicateKeyException.
 */
@Singleton
public class ArchiveBackendService {
    public static final String COLLECTION_NAME = "archive_backends";

    private final MongoCollection<ArchiveBackendConfig> collection;
    private final MongoUtils<ArchiveBackendConfig> mongoUtils;
    private final ObjectMapper objectMapper;

    @Inject
    public ArchiveBackendService(MongoCollections mongoCollections, ObjectMapper objectMapper) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, ArchiveBackendConfig.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.objectMapper = objectMapper;
        collection.createIndex(Indexes.ascending(ArchiveBackendConfig.FIELD_TITLE), new IndexOptions().unique(true));
    }

    /**
     * Empty for an unknown id, and for a string that is no valid ObjectId.
     */
    public Optional<ArchiveBackendConfig> get(String id) {
        if (id == null || !org.bson.types.ObjectId.isValid(id)) {
            return Optional.empty();
        }
        return mongoUtils.getById(id);
    }

    public List<ArchiveBackendConfig> getAll() {
        return MongoUtils.stream(collection.find().sort(Sorts.ascending(ArchiveBackendConfig.FIELD_TITLE))).toList();
    }

    /**
     * Inserts a config without id and replaces the stored one otherwise; returns it with its id.
     */
    public ArchiveBackendConfig save(ArchiveBackendConfig config) {
        return mongoUtils.save(config);
    }

    /**
     * The number of removed configs, 0 when there was none with this id.
     */
    public int delete(String id) {
        if (id == null || !org.bson.types.ObjectId.isValid(id)) {
            return 0;
        }
        return mongoUtils.deleteById(id) ? 1 : 0;
    }

    /**
     * page counts from 1; perPage 0 returns every match on one page.
     */
    public PaginatedList<ArchiveBackendConfig> findPaginated(DBQuery.Query query, DBSort.SortBuilder sort, int page, int perPage) {
        final Bson filter = new BasicDBObject(SerializationUtils.serializeQuery(objectMapper,
                objectMapper.constructType(ArchiveBackendConfig.class), query).toMap());
        final int total = (int) collection.countDocuments(filter);
        var cursor = collection.find(filter).sort(sort);
        if (perPage > 0) {
            cursor = cursor.skip(perPage * Math.max(0, page - 1)).limit(perPage);
        }
        return new PaginatedList<>(MongoUtils.stream(cursor).toList(), total, page, perPage);
    }
}
