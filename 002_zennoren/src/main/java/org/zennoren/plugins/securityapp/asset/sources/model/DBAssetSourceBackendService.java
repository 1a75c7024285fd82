package org.zennoren.plugins.securityapp.asset.sources.model;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;

/**
 * The stored asset sources.
 */
public class DBAssetSourceBackendService {
    public static final String COLLECTION_NAME = "asset_source_backends";

    private final MongoCollection<AssetSourceBackendDto> collection;
    private final MongoUtils<AssetSourceBackendDto> mongoUtils;

    @Inject
    public DBAssetSourceBackendService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AssetSourceBackendDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
    }

    /**
     * One page of the sources whose title contains the query, ignoring case.
     */
    public PaginatedList<AssetSourceBackendDto> findPaginated(String query, int page, int perPage, Bson sort) {
        final Bson matching = query == null || query.isBlank()
                ? Filters.empty()
                : Filters.regex(AssetSourceBackendDto.FIELD_TITLE, Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE));
        final List<AssetSourceBackendDto> all = MongoUtils.stream(collection.find(matching).sort(sort)).toList();
        final int from = Math.min(all.size(), Math.max(0, page - 1) * perPage);
        final List<AssetSourceBackendDto> pageItems = perPage > 0 ? all.subList(from, Math.min(all.size(), from + perPage)) : all;
        return new PaginatedList<>(pageItems, all.size(), page, perPage, collection.countDocuments());
    }

    public Optional<AssetSourceBackendDto> get(String id) {
        return id != null && ObjectId.isValid(id) ? mongoUtils.getById(id) : Optional.empty();
    }

    public AssetSourceBackendDto save(AssetSourceBackendDto dto) {
        return mongoUtils.save(dto);
    }

    public boolean delete(String id) {
        return id != null && ObjectId.isValid(id) && mongoUtils.deleteById(id);
    }
}
