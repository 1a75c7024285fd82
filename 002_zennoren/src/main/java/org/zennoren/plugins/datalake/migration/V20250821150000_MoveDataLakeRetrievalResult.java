/*
 * For each catalog entry that still has a restore_history field, converts every stored result into
 * a DataLakeRetrievalResult tagged with the entry's stream as an ICEBERG reference. It upserts
 * each result into the retrieval results collection, then unsets the field on that entry. The
 * mongojack mapper reads the stored documents and the plain Jackson mapper writes the results out.
 * A MigrationCompleted marker in cluster config guards the whole run.
 */
package org.zennoren.plugins.datalake.migration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.zennoren.plugins.datalake.DataLakeRetrievalResult;
import org.zennoren.plugins.datalake.DataLakeRetrievalResultServiceImpl;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.CatalogEntry;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieval results used to be kept in the restore_history array of the stream's catalog entry.
 * They now live in their own collection, typed as Iceberg retrievals of that stream; the catalog
 * joins them in when it is read. Results already moved are not copied twice. This runs before
 * V20250905110000_RenameDataWarehouseMongoCollections, so it reads and writes the collections under
 * their data_warehouse_ names, and the rename carries the moved results along.
 */
public class V20250821150000_MoveDataLakeRetrievalResult extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20250821150000_MoveDataLakeRetrievalResult.class);

    private final ClusterConfigService configService;
    private final MongoCollection<Document> catalog;
    private final MongoCollection<Document> retrievalResults;
    private final ObjectMapper objectMapper;
    private final ObjectMapper jsonMapper;

    @Inject
    public V20250821150000_MoveDataLakeRetrievalResult(ClusterConfigService configService,
                                                       MongoConnection mongoConnection,
                                                       MongoJackObjectMapperProvider objectMapperProvider,
                                                       ObjectMapper jsonMapper) {
        this.configService = configService;
        // Both collection names come from the current constants with data_lake swapped for
        // data_warehouse, so a constant data_lake_x yields data_warehouse_x.
        this.catalog = mongoConnection.getMongoDatabase().getCollection(DataLakeCatalogService.COLLECTION_NAME.replace("data_lake", "data_warehouse"));
        this.retrievalResults = mongoConnection.getMongoDatabase().getCollection(DataLakeRetrievalResultServiceImpl.COLLECTION_NAME.replace("data_lake", "data_warehouse"));
        this.objectMapper = objectMapperProvider.get();
        this.jsonMapper = jsonMapper;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-08-21T15:00:00Z");
    }

    @Override
    public void upgrade() {
        if (Objects.nonNull(configService.get(MigrationCompleted.class))) {
            return;
        }
        long moved = 0;
        for (Document entry : catalog.find(Filters.exists(CatalogEntry.RESTORE_HISTORY))) {
            // String.valueOf accepts a stream id stored as any type, such as an ObjectId. A
            // missing or null stream id gives a null reference.
            final String streamId = entry.get(CatalogEntry.STREAM_ID) == null ? null : String.valueOf(entry.get(CatalogEntry.STREAM_ID));
            // The List.of() default covers a restore_history that is null, which Filters.exists
            // still matches. Such an entry only has the field unset.
            for (Document stored : entry.getList(CatalogEntry.RESTORE_HISTORY, Document.class, List.of())) {
                final DataLakeRetrievalResult result = objectMapper.convertValue(stored, DataLakeRetrievalResult.class)
                        .withReference(DataLakeStorageType.ICEBERG, streamId);
                // A round trip through JSON turns the result into a plain Document ready for
                // writing. Its id field is then dropped so that a proper _id takes its place.
                final Document document = Document.parse(toJson(result));
                document.remove(DataLakeRetrievalResult.ID);
                // A stored id that is a valid ObjectId hex string is reused, so a rerun replaces
                // the same document instead of adding a copy. Any other id, or none, gets a fresh
                // ObjectId.
                final ObjectId id = result.id() != null && ObjectId.isValid(result.id()) ? new ObjectId(result.id()) : new ObjectId();
                document.put("_id", id);
                // Upsert: inserts when no document has this _id, otherwise replaces that document
                // whole.
                retrievalResults.replaceOne(Filters.eq("_id", id), document, new ReplaceOptions().upsert(true));
                moved++;
            }
            // The field is unset only after every result of this entry is stored. If one write
            // throws, the field stays and the next run moves the entry again.
            catalog.updateOne(Filters.eq("_id", entry.get("_id")), Updates.unset(CatalogEntry.RESTORE_HISTORY));
        }
        if (moved > 0) {
            LOG.info("Moved {} Data Lake retrieval result(s) out of the catalog", moved);
        }
        configService.write(new MigrationCompleted());
    }

    /** Written by the plain mapper: the mongojack one writes @ObjectId values only into BSON. */
    private String toJson(DataLakeRetrievalResult result) {
        try {
            return jsonMapper.writeValueAsString(result);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public record MigrationCompleted() {
    }
}
