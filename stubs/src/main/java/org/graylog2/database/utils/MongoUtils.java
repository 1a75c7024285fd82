// Stand-in for the host server's database helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.utils;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoException;
import com.mongodb.MongoServerException;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.result.InsertOneResult;
import org.bson.BsonValue;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoEntity;

import java.util.Collection;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Id-based reads and writes on a collection of MongoEntity documents. */
public class MongoUtils<T extends MongoEntity> {
    private final MongoCollection<T> collection;

    public MongoUtils(MongoCollection<T> collection) {
        this.collection = collection;
    }

    public Optional<T> getById(String id) {
        return Optional.ofNullable(collection.find(idEq(id)).first());
    }

    public Optional<T> getById(ObjectId id) {
        return Optional.ofNullable(collection.find(idEq(id)).first());
    }

    public com.mongodb.client.FindIterable<T> getByIds(Collection<String> ids) {
        return collection.find(stringIdsIn(ids));
    }

    /** Number of documents for each value of a field, keyed by the value's string form. */
    public java.util.Map<String, Long> countByField(String field) {
        final java.util.Map<String, Long> counts = new java.util.HashMap<>();
        collection.aggregate(java.util.List.of(com.mongodb.client.model.Aggregates.group("$" + field,
                        com.mongodb.client.model.Accumulators.sum("count", 1L))), org.bson.Document.class)
                .forEach(d -> counts.put(String.valueOf(d.get("_id")), ((Number) d.get("count")).longValue()));
        return counts;
    }

    public boolean deleteById(String id) {
        return collection.deleteOne(idEq(id)).getDeletedCount() > 0;
    }

    /** Inserts an entity without id, replaces (or inserts) one with id, and returns it as stored. */
    public T save(T entity) {
        if (entity.id() == null) {
            return getById(insertedId(collection.insertOne(entity))).orElseThrow();
        }
        collection.replaceOne(idEq(entity.id()), entity, new ReplaceOptions().upsert(true));
        return getById(entity.id()).orElseThrow();
    }

    public static Bson idEq(String id) {
        return idEq(new ObjectId(id));
    }

    public static Bson idEq(ObjectId id) {
        return Filters.eq("_id", id);
    }

    public static Bson stringIdsIn(Collection<String> ids) {
        return Filters.in("_id", ids.stream().map(ObjectId::new).toList());
    }

    public static ObjectId insertedId(InsertOneResult result) {
        final BsonValue id = result.getInsertedId();
        return id == null ? null : id.asObjectId().getValue();
    }

    public static String insertedIdAsString(InsertOneResult result) {
        final ObjectId id = insertedId(result);
        return id == null ? null : id.toHexString();
    }

    public static boolean isDuplicateKeyError(Exception e) {
        return e instanceof MongoServerException serverException
                && ErrorCategory.fromErrorCode(serverException.getCode()) == ErrorCategory.DUPLICATE_KEY
                || e instanceof MongoException mongoException && mongoException.getCode() == 11000;
    }

    /** A stream over the results; closing the stream closes the cursor. */
    public static <T> Stream<T> stream(MongoIterable<T> iterable) {
        final MongoCursor<T> cursor = iterable.iterator();
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(cursor, Spliterator.ORDERED), false)
                .onClose(cursor::close);
    }
}
