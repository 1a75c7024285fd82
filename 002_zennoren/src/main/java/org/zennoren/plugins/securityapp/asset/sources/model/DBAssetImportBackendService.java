package org.zennoren.plugins.securityapp.asset.sources.model;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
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

    @Inject
    public DBAssetImportBackendService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AssetImportBackendDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.collection.createIndex(Indexes.ascending(AssetImportBackendDto.FIELD_ASSET_SOURCE_ID));
    }

    /**
     * One page of the source's imports whose title contains the query (ignoring case) and that pass
     * the filter. The grand total counts all imports of the source.
     */
    public PaginatedList<AssetImportBackendDto> findPaginatedForSource(String sourceId, String query, int page, int perPage, Bson sort,
                                                                       Predicate<AssetImportBackendDto> filter) {
        final Bson ofSource = Filters.eq(AssetImportBackendDto.FIELD_ASSET_SOURCE_ID, sourceId);
        final Bson matching = query == null || query.isBlank()
                ? ofSource
                : Filters.and(ofSource, Filters.regex(AssetImportBackendDto.FIELD_TITLE, Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE)));
        final List<AssetImportBackendDto> all = MongoUtils.stream(collection.find(matching).sort(sort))
                .filter(filter == null ? dto -> true : filter)
                .toList();
        final int from = Math.min(all.size(), Math.max(0, page - 1) * perPage);
        final List<AssetImportBackendDto> pageItems = perPage > 0 ? all.subList(from, Math.min(all.size(), from + perPage)) : all;
        return new PaginatedList<>(pageItems, all.size(), page, perPage, collection.countDocuments(ofSource));
    }

    public AssetImportBackendDto save(AssetImportBackendDto dto) {
        return mongoUtils.save(dto);
    }

    public Optional<AssetImportBackendDto> get(String id) {
        return isValidId(id) ? mongoUtils.getById(id) : Optional.empty();
    }

    public boolean delete(String id) {
        return isValidId(id) && mongoUtils.deleteById(id);
    }

    public void updateLastImportedTime(String id) {
        collection.updateOne(MongoUtils.idEq(id), Updates.set(AssetImportBackendDto.FIELD_LAST_IMPORTED_AT, DateTime.now(DateTimeZone.UTC).toDate()));
    }

    /**
     * The stream holds an open cursor, so callers must close it.
     */
    public Stream<AssetImportBackendDto> streamForSource(String sourceId) {
        return MongoUtils.stream(collection.find(Filters.eq(AssetImportBackendDto.FIELD_ASSET_SOURCE_ID, sourceId)));
    }

    private static boolean isValidId(String id) {
        return id != null && org.bson.types.ObjectId.isValid(id);
    }
}
