/*
 * Stores and queries LookupEntityMapping records in one MongoDB collection, looking them up by
 * data adapter id or by Illuminate lookup-table id. The constructor opens the collection and makes
 * sure indexes exist on the two fields those queries filter on; every other method runs a single
 * find, insert or delete against it.
 */
package org.zennoren.plugins.illuminate.lookup;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class DBLookupEntityMappingService {

    private static final String COLLECTION_NAME = "illuminate_lut_entity_mapping";

    private final MongoCollection<LookupEntityMapping> collection;

    @Inject
    public DBLookupEntityMappingService(final MongoCollections mongoCollections) {
        collection = mongoCollections.collection(COLLECTION_NAME, LookupEntityMapping.class);

        // createIndex leaves an identical existing index as it is, so running these on every
        // construction is harmless.
        collection.createIndex(new BasicDBObject(LookupEntityMapping.FIELD_LOOKUP_TABLE_ILLUMINATE_ID, 1));
        collection.createIndex(new BasicDBObject(LookupEntityMapping.FIELD_DATA_ADAPTER_ID, 1));
    }

    public void insertMappings(List<LookupEntityMapping> mappings) {
        // Empty lists are skipped because the MongoDB driver rejects insertMany with no documents.
        if (!mappings.isEmpty()) {
            collection.insertMany(mappings);
        }
    }

    public Optional<LookupEntityMapping> getByAdapterId(String id){
       // first() yields null when nothing matches, which becomes an empty Optional; if several
       // documents share the adapter id, only one is returned.
       return Optional.ofNullable(collection.find(Filters.eq(LookupEntityMapping.FIELD_DATA_ADAPTER_ID, id)).first());
    }

    /**
     * The stream holds an open cursor, so callers must close it, for example with
     * try-with-resources.
     */
    @MustBeClosed
    public Stream<LookupEntityMapping> streamMappingsForIlluminateIds(Set<String> ids) {
        return MongoUtils.stream(collection.find(Filters.in(LookupEntityMapping.FIELD_LOOKUP_TABLE_ILLUMINATE_ID, ids)));
    }

    public Optional<LookupEntityMapping> getByIlluminateLUTId(String id){
       return Optional.ofNullable(collection.find(Filters.eq(LookupEntityMapping.FIELD_LOOKUP_TABLE_ILLUMINATE_ID, id)).first());
    }

    public void deleteMappingsByIlluminateIds(Set<String> ids) {
        final Bson query = Filters.in(LookupEntityMapping.FIELD_LOOKUP_TABLE_ILLUMINATE_ID, ids);
        collection.deleteMany(query);
    }

    @MustBeClosed
    public Stream<LookupEntityMapping> streamAll() {
        return MongoUtils.stream(collection.find());
    }
}
