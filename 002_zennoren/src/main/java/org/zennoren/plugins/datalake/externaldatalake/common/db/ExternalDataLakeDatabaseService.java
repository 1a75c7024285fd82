/*
 * Stores and reads ExternalDataLakeDatabase documents in one Mongo collection. The constructor
 * must run before any call, because it binds the collection and ensures a unique compound index.
 * Reads go either by id or by the data lake, catalog and schema triple. save decides between
 * insert and replace by whether the id is set.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.db;

import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static org.zennoren.plugins.datalake.externaldatalake.common.db.ExternalDataLakeDatabase.FIELD_CATALOG;
import static org.zennoren.plugins.datalake.externaldatalake.common.db.ExternalDataLakeDatabase.FIELD_DATA_LAKE;
import static org.zennoren.plugins.datalake.externaldatalake.common.db.ExternalDataLakeDatabase.FIELD_SCHEMA;
import static org.graylog2.database.utils.MongoUtils.idEq;
import static org.graylog2.database.utils.MongoUtils.insertedIdAsString;

public class ExternalDataLakeDatabaseService {
    /**
     * Collection name shared by every instance; documents written under other names are not seen.
     */
    public static final String COLLECTION_NAME = "data_lake_databases";
    private final MongoCollection<ExternalDataLakeDatabase> db;
    private final MongoUtils<ExternalDataLakeDatabase> mongoUtils;

    @Inject
    public ExternalDataLakeDatabaseService(MongoCollections mongoCollections
    ) {
        db = mongoCollections.collection(COLLECTION_NAME, ExternalDataLakeDatabase.class);
        mongoUtils = mongoCollections.utils(db);
        // The unique index over data lake, catalog and schema means a second insert of the same
        // triple fails. Updates must therefore go through save with the existing id.
        db.createIndex(
                Indexes.compoundIndex(
                        Indexes.ascending(FIELD_DATA_LAKE),
                        Indexes.ascending(FIELD_CATALOG),
                        Indexes.ascending(FIELD_SCHEMA)
                ),
                new IndexOptions().unique(true)
        );
    }

    public long count() {
        return db.countDocuments();
    }

    public Optional<ExternalDataLakeDatabase> get(final String id) {
        return mongoUtils.getById(id);
    }

    /**
     * first() gives null when nothing matches, which becomes an empty Optional.
     */
    public Optional<ExternalDataLakeDatabase> get(final String dataLake, final String catalog, final String schema) {
        return Optional.ofNullable(db.find(
                and(
                        eq(FIELD_DATA_LAKE, dataLake),
                        eq(FIELD_CATALOG, catalog),
                        eq(FIELD_SCHEMA, schema)
                )
        ).first());
    }

    public ExternalDataLakeDatabase save(ExternalDataLakeDatabase dataLakeDatabase) {
        if (dataLakeDatabase.id() == null) {
            return insert(dataLakeDatabase);
        } else {
            // Replaces the whole document matched by id, so fields absent from the given record
            // are not kept.
            db.replaceOne(idEq(dataLakeDatabase.id()), dataLakeDatabase);
            return dataLakeDatabase;
        }
    }

    public ExternalDataLakeDatabase insert(ExternalDataLakeDatabase dataLakeDatabase) {
        final InsertOneResult result = db.insertOne(dataLakeDatabase);
        // Re-reads the document by the id Mongo generated, so the returned record carries that id.
        // It throws IllegalStateException if the read finds nothing.
        return mongoUtils.getById(insertedIdAsString(result))
                .orElseThrow(() -> new IllegalStateException("Unable to retrieve saved data lake database information!"));
    }
}
