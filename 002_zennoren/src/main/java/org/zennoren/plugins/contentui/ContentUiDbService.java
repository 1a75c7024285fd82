package org.zennoren.plugins.contentui;

import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.database.BuildableMongoEntity;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;

import static com.mongodb.client.model.Filters.eq;

/**
 * Common database access of the content UI entities: one collection each, read by id, by a unique
 * field or page by page, with the unique index that the subclass names.
 */
public abstract class ContentUiDbService<T extends BuildableMongoEntity<T, ?>> {
    private final MongoCollection<T> collection;
    private final MongoUtils<T> mongoUtils;

    protected ContentUiDbService(MongoCollections mongoCollections, String collectionName, Class<T> type) {
        this.collection = mongoCollections.collection(collectionName, type);
        this.mongoUtils = mongoCollections.utils(collection);
        createUniqueIndexKeys().ifPresent(keys -> collection.createIndex(keys, new IndexOptions().unique(true)));
    }

    /**
     * The keys of the collection's unique index, if it has one
     */
    protected Optional<Bson> createUniqueIndexKeys() {
        return Optional.empty();
    }

    /**
     * @throws IllegalArgumentException if the id is not a valid ObjectId
     */
    public Optional<T> get(String id) {
        return mongoUtils.getById(id);
    }

    protected Optional<T> findOne(String field, String value) {
        return Optional.ofNullable(collection.find(eq(field, value)).first());
    }

    /**
     * One page of all entities sorted ascending by the given field; pages start at 1.
     */
    public PaginatedList<T> findAll(int page, int pageSize, String sortField) {
        final int total = Math.toIntExact(collection.countDocuments());
        final List<T> entities = collection.find()
                .sort(Sorts.ascending(sortField))
                .skip(Math.max(0, page - 1) * pageSize)
                .limit(pageSize)
                .into(new ArrayList<>());
        return new PaginatedList<>(entities, total, page, pageSize);
    }

    /**
     * All entities; the caller closes the stream.
     */
    public Stream<T> streamAll() {
        return MongoUtils.stream(collection.find());
    }

    public T save(T entity) {
        return mongoUtils.save(entity);
    }

    public void delete(T entity) {
        mongoUtils.deleteById(entity.id());
    }
}
