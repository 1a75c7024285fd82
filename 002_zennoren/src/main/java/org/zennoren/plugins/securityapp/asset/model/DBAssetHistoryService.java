package org.zennoren.plugins.securityapp.asset.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;

public class DBAssetHistoryService {

    public static final String COLLECTION_NAME = "asset_history";

    private final Integer maxHistoryRevisions;
    private final MongoCollection<AssetDto> collection;
    private final MongoPaginationHelper<AssetDto> paginationHelper;
    private final SearchQueryParser searchQueryParser;

    public static final String ASSET_TYPE_FIELD = "details.type";
    public static final String MACHINE_OWNER_FIELD = "details.owner";
    public static final String MACHINE_IP_ADDRESSES_FIELD = "details.ip_addresses";
    public static final String MACHINE_MAC_ADDRESSES_FIELD = "details.mac_addresses";
    public static final String MACHINE_HOSTNAMES_FIELD = "details.hostnames";
    public static final String USER_USERNAME_FIELD = "details.usernames";
    public static final String USER_USER_IDS_FIELD = "details.user_ids";
    public static final String USER_EMAIL_ADDRESSES_FIELD = "details.email_addresses";
    public static final String USER_FIRST_NAME_FIELD = "details.first_name";
    public static final String USER_LAST_NAME_FIELD = "details.last_name";

    /**
     * Maps the names accepted in search queries to stored document paths; id is parsed as an
     * ObjectId, rev and priority as integers, rev_date as a date.
     */
    @SuppressWarnings("UnstableApiUsage")
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put("name", SearchQueryField.create("name"))
            .put("id", SearchQueryField.create("_id", SearchQueryField.Type.OBJECT_ID))
            .put("orig_id", SearchQueryField.create("orig_id"))
            .put("rev", SearchQueryField.create("rev", SearchQueryField.Type.INT))
            .put("rev_date", SearchQueryField.create("rev_date", SearchQueryField.Type.DATE))
            .put("category", SearchQueryField.create("category"))
            .put("priority", SearchQueryField.create("priority", SearchQueryField.Type.INT))
            .put("type", SearchQueryField.create(ASSET_TYPE_FIELD))
            .put("owner", SearchQueryField.create(MACHINE_OWNER_FIELD))
            .put("ip_addresses", SearchQueryField.create(MACHINE_IP_ADDRESSES_FIELD))
            .put("mac_addresses", SearchQueryField.create(MACHINE_MAC_ADDRESSES_FIELD))
            .put("hostnames", SearchQueryField.create(MACHINE_HOSTNAMES_FIELD))
            .put("usernames", SearchQueryField.create(USER_USERNAME_FIELD))
            .put("user_ids", SearchQueryField.create(USER_USER_IDS_FIELD))
            .put("email_addresses", SearchQueryField.create(USER_EMAIL_ADDRESSES_FIELD))
            .put("first_name", SearchQueryField.create(USER_FIRST_NAME_FIELD))
            .put("last_name", SearchQueryField.create(USER_LAST_NAME_FIELD))
            .build();

    @Inject
    public DBAssetHistoryService(MongoCollections mongoCollections,
                          @Named("assets_history_max_revisions") Integer maxHistoryRevisions) {

        this.collection = mongoCollections.collection(COLLECTION_NAME, AssetDto.class);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.maxHistoryRevisions = maxHistoryRevisions;
        // Terms without a field prefix are matched against name.
        this.searchQueryParser = new SearchQueryParser("name", ALLOWED_FIELDS);
    }

    /**
     * Get all assets as a paginated list.
     *
     * @param query query
     * @param page requested page
     * @param perPage max number of results per page
     * @param sortOrder sort order
     * @param sortByField sort by field
     * @param filter optional in-memory filter, may be null
     * @return paginated list
     */
    public PaginatedList<AssetDto> findPaginated(String query, int page, int perPage,
                                                 SortOrder sortOrder, String sortByField,
                                                 Predicate<AssetDto> filter) {

        final var searchQuery = searchQueryParser.parse(query).toBson();
        final var sort = sortOrder.toBsonSort(sortByField);

        // Without a filter the page is cut by the database query alone; with one, the predicate is
        // also applied to each loaded entry.
        return filter == null ? paginationHelper.filter(searchQuery).sort(sort).perPage(perPage).page(page) :
                paginationHelper.filter(searchQuery).sort(sort).perPage(perPage).page(page, filter);
    }

    /**
     * Save the asset entity
     *
     * @param asset asset entity
     * @return the created/updated entity
     */
    public AssetDto save(AssetDto asset) {

        final AssetDto savedAsset;

        // With an id the stored document is replaced and the argument is returned as is; without
        // one, a copy carrying the generated id is returned and the argument keeps a null id.
        if (asset.id() != null) {
            collection.replaceOne(MongoUtils.idEq(asset.id()), asset);
            savedAsset = asset;
        } else {
            final var id = MongoUtils.insertedIdAsString(collection.insertOne(asset));
            savedAsset = asset.toBuilder().id(id).build();
        }

        return savedAsset;
    }

    /**
     * Delete the asset
     *
     * @param id asset entity ID
     */
    public void delete(String id) {
        collection.deleteOne(MongoUtils.idEq(id));
    }

    /**
     * Find one asset object
     *
     * @param field asset field
     * @param value asset field value
     * @return asset object
     */
    public AssetDto findOne(String field, String value) {
        // Filters.in with a single value also matches when the field is an array containing it, so
        // this works for the list fields under details.
        return collection.find(Filters.in(field, value)).first();
    }

    /**
     * Find assets
     * @param field asset field
     * @param value asset field value
     * @return a stream of asset objects
     */
    public Stream<AssetDto> streamAllByAssetField(String field, String value) {
        // The stream is backed by a query cursor; close it, as saveAssetRevision does.
        return MongoUtils.stream(collection.find(Filters.in(field, value)));
    }

    /**
     * Find assets ordered by revision ascending
     * @param origId original ID
     * @return a stream of asset objects
     */
    public Stream<AssetDto> streamAllOrderedRevisions(String origId) {
        Bson query = Filters.eq("orig_id", origId);
        Bson sort = SortOrder.ASCENDING.toBsonSort("rev");

        return MongoUtils.stream(collection.find(query).sort(sort));
    }

    /**
     * Get specific revision of asset
     * @param origId original ID
     * @param rev revision number
     * @return optional of the asset object
     */
    public Optional<AssetDto> getRevision(String origId, Integer rev) {
        Bson query = Filters.and(Filters.eq("orig_id", origId), Filters.eq("rev", rev));
        return Optional.ofNullable(collection.find(query).first());
    }

    /**
     * Save asset revision
     * @param revision asset revision object
     */
    public void saveAssetRevision(AssetDto revision) {
        // A limit of zero or less turns history off: nothing is pruned and no revision is stored.
        if (maxHistoryRevisions > 0) {
            // History documents point to the live asset through orig_id, which is why the live id
            // is used as the lookup value.
            try(Stream<AssetDto> stream = streamAllByAssetField("orig_id", revision.id())) {
                List<AssetDto> existingRevisions = stream.toList();

                // The oldest revisions are removed so that, with the new one, the count is back at
                // the limit.
                if (existingRevisions.size() >= maxHistoryRevisions) {
                    existingRevisions.stream().sorted(Comparator.comparingInt(AssetDto::revision))
                            .limit(existingRevisions.size() - maxHistoryRevisions + 1)
                            .forEach(oldestRevision -> delete(oldestRevision.id()));
                }
            }

            // Clearing the id makes save insert a new history document instead of replacing one
            // that has the live asset's id.
            save(revision.toBuilder().id(null).build());
        }
    }

    /**
     * Delete range of the revisions for the specified asset
     * @param origId original ID
     * @param from start revision
     * @param to end revision
     */
    public void deleteRevisions(String origId, int from, int to) {
        // Both bounds are inclusive: from 2 to 4 removes revisions 2, 3 and 4; from greater than
        // to matches nothing.
        var revisionQuery = Filters.and(Filters.gte("rev", from), Filters.lte("rev", to));
        var finalQuery = Filters.and(Filters.eq("orig_id", origId), revisionQuery);
        collection.deleteMany(finalQuery);
    }

    /**
     * Get all revisions older than the specified date in groups of asset's original ID
     * @param dateTime date and time
     * @return map : asset original ID -> revision objects
     */
    public Map<String, List<AssetDto>> getRevisionsOlderThan(DateTime dateTime) {

        // Strictly earlier than dateTime; a revision dated exactly at it is kept out.
        Bson query = Filters.lt("rev_date", dateTime);
        Bson sort = SortOrder.ASCENDING.toBsonSort("rev");

        try (var stream = MongoUtils.stream(this.collection.find(query).sort(sort))) {
            // The ascending sort carries into each group, so every list runs from lowest to
            // highest revision; a null originalId makes groupingBy throw.
            return stream.collect(Collectors.groupingBy(AssetDto::originalId));
        }
    }

    /**
     * Stream all assets.
     *
     * @return a stream of all assets.
     */
    public Stream<AssetDto> streamAll() {
        return MongoUtils.stream(this.collection.find());
    }
}
