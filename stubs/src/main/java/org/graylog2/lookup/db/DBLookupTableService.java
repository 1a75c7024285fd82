// Stand-in for the host server's lookup table store: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.db;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.lookup.dto.LookupTableDto;

import java.util.Optional;

/** The lookup tables that the host stores. */
@Singleton
public class DBLookupTableService {
    public static final String COLLECTION_NAME = "lut_tables";

    private final MongoCollection<LookupTableDto> collection;

    @Inject
    public DBLookupTableService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, LookupTableDto.class);
    }

    public Optional<LookupTableDto> get(String idOrName) {
        if (ObjectId.isValid(idOrName)) {
            return Optional.ofNullable(collection.find(Filters.eq("_id", new ObjectId(idOrName))).first());
        }
        return Optional.ofNullable(collection.find(Filters.eq("name", idOrName)).first());
    }

    /** The tables that use one of the adapters; the caller closes the stream. */
    public java.util.stream.Stream<LookupTableDto> streamByDataAdapterIds(java.util.Collection<String> adapterIds) {
        return MongoUtils.stream(collection.find(Filters.in("data_adapter_id", adapterIds)));
    }

    /** Deletes the table, whoever owns it. */
    public void deleteAndPostEventImmutable(String id) {
        collection.deleteOne(Filters.eq("_id", new ObjectId(id)));
    }

    /** The host example reads tables on each use, so updated tables need no refresh. */
    public void postBulkUpdate(java.util.Collection<LookupTableDto> tables) {
    }

    /** Inserts a table without id, replaces one with id; gives it as stored. */
    public LookupTableDto save(LookupTableDto dto) {
        return new MongoUtils<>(collection).save(dto);
    }
}
