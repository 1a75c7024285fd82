// Stand-in for the host server's base of paginated database services: the server that loads the plug-ins is not part of this project.
package org.graylog2.database;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.mongojack.DBSort;
import org.mongojack.JacksonDBCollection;

/**
 * One collection of DTOs, read and written with the Jackson mapping of {@link MongoCollections}; {@code db} is the
 * same collection in mongojack's form, for the updates that subclasses make with it.
 */
public abstract class PaginatedDbService<DTO extends MongoEntity> {
    protected final JacksonDBCollection<DTO, ObjectId> db;
    private final MongoCollection<DTO> collection;
    private final MongoUtils<DTO> utils;

    protected PaginatedDbService(MongoConnection mongoConnection, MongoJackObjectMapperProvider mapper, Class<DTO> dtoClass, String collectionName) {
        this.db = JacksonDBCollection.wrap(mongoConnection.getDatabase().getCollection(collectionName), dtoClass, ObjectId.class, mapper.get());
        final MongoCollections mongoCollections = new MongoCollections(mapper.get(), mongoConnection);
        this.collection = mongoCollections.collection(collectionName, dtoClass);
        this.utils = mongoCollections.utils(collection);
    }

    public Optional<DTO> get(String id) {
        return utils.getById(id);
    }

    /** Inserts a DTO without id, replaces the stored one otherwise; returns it as stored. */
    public DTO save(DTO dto) {
        return utils.save(dto);
    }

    public int delete(String id) {
        return utils.deleteById(id) ? 1 : 0;
    }

    /** The caller closes the stream. */
    public Stream<DTO> streamAll() {
        return MongoUtils.stream(collection.find());
    }

    public Stream<DTO> streamByIds(Set<String> ids) {
        return streamQuery(MongoUtils.stringIdsIn(ids));
    }

    protected Stream<DTO> streamQuery(Bson query) {
        return MongoUtils.stream(collection.find(query));
    }

    protected DBSort.SortBuilder getSortBuilder(String order, String field) {
        return "desc".equalsIgnoreCase(order) ? DBSort.desc(field) : DBSort.asc(field);
    }

    protected PaginatedList<DTO> findPaginatedWithQueryAndSort(Bson query, Bson sort, int page, int perPage) {
        return new MongoPaginationHelper<>(collection).filter(query).sort(sort).perPage(perPage).page(page);
    }

    /** The page is taken from the DTOs that match the query and pass the filter. */
    protected PaginatedList<DTO> findPaginatedWithQueryFilterAndSort(Bson query, Predicate<DTO> filter, Bson sort, int page, int perPage) {
        return new MongoPaginationHelper<>(collection).filter(query).sort(sort).perPage(perPage).page(page, filter);
    }
}
