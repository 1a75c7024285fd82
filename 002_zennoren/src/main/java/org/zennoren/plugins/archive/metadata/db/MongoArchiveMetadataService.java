/*
 * Stores catalog entries in the MongoDB collection "archive_catalog" and implements the catalog
 * operations over it. The constructor obtains the typed collection plus save/lookup and pagination
 * helpers bound to it, then creates the lookup indexes, including a unique one on the backend id
 * and archive id pair. Reads go either straight to the collection or through those helpers. The
 * pair-based lookup and delete build the same two-field equality filter, and the lookup reuses
 * findOne.
 */
package org.zennoren.plugins.archive.metadata.db;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;
import com.mongodb.MongoException;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.result.DeleteResult;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MongoArchiveMetadataService implements ArchiveMetadataService {
    private static final Logger LOG = LoggerFactory.getLogger(MongoArchiveMetadataService.class);

    private static final String COLLECTION = "archive_catalog";

    private final MongoCollection<CatalogEntryDTO> collection;
    private final MongoUtils<CatalogEntryDTO> mongoUtils;
    private final MongoPaginationHelper<CatalogEntryDTO> paginationHelper;

    @Inject
    public MongoArchiveMetadataService(final MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION, CatalogEntryDTO.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);

        // A failure here is only logged, so construction still succeeds, just without any index
        // not yet created.
        try {
            collection.createIndex(Indexes.ascending("archive_id"));
            collection.createIndex(Indexes.ascending("backend_id"));
            // Once this index exists, the server rejects a second entry with the same backend id
            // and archive id, which is what lets the pair act as a key for
            // findByBackendAndArchiveId and deleteByBackendAndArchiveId.
            collection.createIndex(Indexes.ascending("backend_id", "archive_id"), new IndexOptions().unique(true));
            collection.createIndex(Indexes.ascending("index_name"));
            collection.createIndex(Indexes.ascending("stream_names"));
            collection.createIndex(Indexes.ascending("node_names"));
            collection.createIndex(Indexes.ascending("source_names"));
            collection.createIndex(Indexes.ascending("created_at"));
            collection.createIndex(Indexes.ascending("timestamp_min", "timestamp_max"));
        } catch (MongoException e) {
            LOG.error("Error creating indices for collection <{}>", COLLECTION, e);
        }
    }

    @Override
    public Optional<CatalogEntryDTO> get(final ObjectId id) {
        return mongoUtils.getById(id);
    }

    @Override
    public Optional<CatalogEntryDTO> get(final String id) {
        // new ObjectId throws IllegalArgumentException when the string is not a valid
        // 24-hex-character id, so a malformed id fails here instead of yielding an empty result.
        return get(new ObjectId(id));
    }

    @Override
    public Optional<CatalogEntryDTO> findOne(final Bson query) {
        // first() gives null when nothing matches, which becomes an empty Optional; with several
        // matches, the one returned is whichever the server yields first.
        return Optional.ofNullable(collection.find(query).first());
    }

    @Override
    public List<CatalogEntryDTO> findAll() {
        // Reads the whole collection into memory, oldest created_at first.
        return ImmutableList.copyOf(
                collection.find().sort(Sorts.ascending("created_at"))
        );
    }

    @Override
    public List<CatalogEntryDTO> findByQuery(final Bson query) {
        return ImmutableList.copyOf(
                collection.find(query).sort(Sorts.ascending("created_at"))
        );
    }

    @Override
    public PaginatedList<CatalogEntryDTO> findPaginated(final Bson query, final Bson sort, final int page, final int perPage) {
        // The helper runs the filtered, sorted query for the requested page; its total, page and
        // per-page values are then copied into this package's PaginatedList type.
        final org.graylog2.database.PaginatedList<CatalogEntryDTO> list = paginationHelper
                .filter(query)
                .sort(sort)
                .perPage(perPage)
                .page(page);

        return new PaginatedList<>(
                list,
                list.pagination().total(),
                list.pagination().page(),
                list.pagination().perPage()
        );
    }

    @Override
    public CatalogEntryDTO save(final CatalogEntryDTO archiveMetadata) {
        return mongoUtils.save(archiveMetadata);
    }

    @Override
    public int deleteByBackendAndArchiveId(final String backendId, final String archiveId) {
        final DeleteResult result = collection.deleteOne(Filters.and(
                Filters.eq("backend_id", backendId),
                Filters.eq("archive_id", archiveId)
        ));
        // deleteOne removes at most one document, so the count is 0 or 1; saturatedCast only
        // narrows the long result to int.
        return Ints.saturatedCast(result.getDeletedCount());
    }

    @Override
    public Optional<CatalogEntryDTO> findByBackendAndArchiveId(final String backendId, final String archiveId) {
        return findOne(Filters.and(
                Filters.eq("backend_id", backendId),
                Filters.eq("archive_id", archiveId)
        ));
    }
}
