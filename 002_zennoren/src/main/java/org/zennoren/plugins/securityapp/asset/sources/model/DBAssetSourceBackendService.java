/*
 * Stores asset sources in their own MongoDB collection and offers a paged title search, lookup,
 * save and delete. get and delete check the id against the ObjectId format first, so a null or
 * malformed id yields an empty Optional or false.
 */
package org.zennoren.plugins.securityapp.asset.sources.model;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;

/**
 * The stored asset sources.
 */
public class DBAssetSourceBackendService {
    public static final String COLLECTION_NAME = "asset_source_backends";

    private final MongoUtils<AssetSourceBackendDto> mongoUtils;
    private final MongoPaginationHelper<AssetSourceBackendDto> paginationHelper;

    @Inject
    public DBAssetSourceBackendService(MongoCollections mongoCollections) {
        final MongoCollection<AssetSourceBackendDto> collection = mongoCollections.collection(COLLECTION_NAME, AssetSourceBackendDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
    }

    /**
     * One page of the sources whose title contains the query, ignoring case.
     */
    public PaginatedList<AssetSourceBackendDto> findPaginated(String query, int page, int perPage, Bson sort) {
        // Filters.empty matches every source when the query is null or blank; otherwise
        // Pattern.quote makes the query literal text, so "a*" matches only titles that contain
        // "a*".
        final Bson matching = query == null || query.isBlank()
                ? Filters.empty()
                : Filters.regex(AssetSourceBackendDto.FIELD_TITLE, Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE));
        return paginationHelper.filter(matching).sort(sort).perPage(perPage).includeGrandTotal(true).page(page);
    }

    public Optional<AssetSourceBackendDto> get(String id) {
        // A null or malformed id returns empty without querying, so callers can pass raw request
        // input.
        return id != null && ObjectId.isValid(id) ? mongoUtils.getById(id) : Optional.empty();
    }

    public AssetSourceBackendDto save(AssetSourceBackendDto dto) {
        return mongoUtils.save(dto);
    }

    public boolean delete(String id) {
        // The && chain returns false before deleteById for a null or malformed id.
        return id != null && ObjectId.isValid(id) && mongoUtils.deleteById(id);
    }
}
