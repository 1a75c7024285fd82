/*
 * Stores the imports of asset sources in one MongoDB collection, each tied to its source by the
 * asset source id field. The constructor builds the collection, its helpers and an index on that
 * field; the paged search and the stream both filter on it. get and delete first check that the id
 * is a valid ObjectId, so a malformed id gives an empty result or false and is never sent to the
 * database.
 */
package org.zennoren.plugins.securityapp.asset.sources.model;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The stored imports of the asset sources.
 */
public class DBAssetImportBackendService {
    public static final String COLLECTION_NAME = "asset_import_backends";

    private final MongoCollection<AssetImportBackendDto> collection;
    private final MongoUtils<AssetImportBackendDto> mongoUtils;
    private final MongoPaginationHelper<AssetImportBackendDto> paginationHelper;

    @Inject
    public DBAssetImportBackendService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AssetImportBackendDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        // The index on the source id field backs the per-source filters in findPaginatedForSource
        // and streamForSource. It is created each time the service is constructed, and MongoDB
        // does nothing when an identical index already exists.
        this.collection.createIndex(Indexes.ascending(AssetImportBackendDto.FIELD_ASSET_SOURCE_ID));
    }

    /**
     * One page of the source's imports whose title contains the query (ignoring case) and that pass
     * the filter. The grand total counts all imports of the source.
     */
    public PaginatedList<AssetImportBackendDto> findPaginatedForSource(String sourceId, String query, int page, int perPage, Bson sort,
                                                                       Predicate<AssetImportBackendDto> filter) {
        final Bson ofSource = Filters.eq(AssetImportBackendDto.FIELD_ASSET_SOURCE_ID, sourceId);
        // Pattern.quote turns the query into literal text, so "a.b" matches only titles that
        // contain "a.b" and not "axb"; a null or blank query limits the results only to the
        // source.
        final Bson matching = query == null || query.isBlank()
                ? ofSource
                : Filters.and(ofSource, Filters.regex(AssetImportBackendDto.FIELD_TITLE, Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE)));
        // grandTotalFilter(ofSource) makes the grand total ignore the title query, so a source
        // with 12 imports reports 12 even when the query matches only 3.
        return paginationHelper.filter(matching).sort(sort).perPage(perPage).includeGrandTotal(true).grandTotalFilter(ofSource).page(page, filter);
    }

    public AssetImportBackendDto save(AssetImportBackendDto dto) {
        return mongoUtils.save(dto);
    }

    public Optional<AssetImportBackendDto> get(String id) {
        // A null or malformed id gives an empty Optional without a database call.
        return isValidId(id) ? mongoUtils.getById(id) : Optional.empty();
    }

    public boolean delete(String id) {
        // Short-circuits to false for a null or malformed id; otherwise the result is whatever
        // deleteById reports.
        return isValidId(id) && mongoUtils.deleteById(id);
    }

    public void updateLastImportedTime(String id) {
        // Sets only the last-imported field, to the current UTC time as a java.util.Date, and
        // leaves the rest of the document as it is. Unlike get and delete, it does not pass the id
        // through isValidId first.
        collection.updateOne(MongoUtils.idEq(id), Updates.set(AssetImportBackendDto.FIELD_LAST_IMPORTED_AT, DateTime.now(DateTimeZone.UTC).toDate()));
    }

    /**
     * The stream holds an open cursor, so callers must close it.
     */
    public Stream<AssetImportBackendDto> streamForSource(String sourceId) {
        return MongoUtils.stream(collection.find(Filters.eq(AssetImportBackendDto.FIELD_ASSET_SOURCE_ID, sourceId)));
    }

    private static boolean isValidId(String id) {
        return id != null && ObjectId.isValid(id);
    }
}
