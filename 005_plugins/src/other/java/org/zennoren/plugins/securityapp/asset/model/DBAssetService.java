/*
 * Keeps live assets in the "assets" collection and posts AssetSaved or AssetDeleted on the cluster
 * event bus after writes made through the *AndPostEvent methods. The constructor ensures a unique
 * case-insensitive index on name, so MongoDB rejects a second asset whose name differs only in
 * letter case. Lookups by field, category or priority read every match into a list, and paged
 * listing follows the same whitelist and sort fallback as the history store but without orig_id,
 * rev or rev_date. updateValuesAndPostEvent bumps rev and rev_date while setting arbitrary fields;
 * deleteByImportBackend posts no event.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.BasicDBObject;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.asset.events.AssetDeleted;
import org.zennoren.plugins.securityapp.asset.events.AssetSaved;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedDbService;
import org.graylog2.database.PaginatedList;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.DBCursor;
import org.mongojack.DBQuery;
import org.mongojack.DBSort;
import org.mongojack.DBUpdate;

public class DBAssetService extends PaginatedDbService<AssetDto> {

    public static final String COLLECTION_NAME = "assets";

    private final ClusterEventBus clusterEventBus;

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

    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS =
            ImmutableMap.<String, SearchQueryField>builder()
                    .put("name", SearchQueryField.create("name"))
                    .put("id", SearchQueryField.create("_id", SearchQueryField.Type.OBJECT_ID))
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
    public DBAssetService(MongoConnection mongoConnection,
                          MongoJackObjectMapperProvider mapper,
                          ClusterEventBus clusterEventBus) {
        super(mongoConnection, mapper, AssetDto.class, COLLECTION_NAME);
        this.clusterEventBus = clusterEventBus;
        this.searchQueryParser = new SearchQueryParser("name", ALLOWED_FIELDS);
        // Unique index on name; collation strength 2 makes it case-insensitive
        final BasicDBObject indexOptions = new BasicDBObject("collation", new BasicDBObject("locale", "en").append("strength", 2)).append("unique", true);
        // Runs on every construction; if stored names already clash when case is ignored, MongoDB
        // refuses to build the unique index and construction fails.
        this.db.createIndex(new BasicDBObject("name", 1), indexOptions);
    }

    public PaginatedList<AssetDto> findPaginated(String query, int page, int perPage, String order, String sortByField, Predicate<AssetDto> filter) {
        DBSort.SortBuilder sortBuilder = getSortBuilder(order, sortByField);
        return getAssetPaginatedList(query, filter, page, perPage, sortBuilder);
    }

    /**
     * Null or unknown keys give null, which getAssetPaginatedList replaces with an ascending sort
     * on name.
     */
    @Override
    public DBSort.SortBuilder getSortBuilder(String order, String field) {
        if (field == null) {
            return null;
        }
        SearchQueryField searchQueryField = ALLOWED_FIELDS.get(field);
        return searchQueryField != null ? super.getSortBuilder(order, searchQueryField.getDbField()) : null;
    }

    private PaginatedList<AssetDto> getAssetPaginatedList(String query, Predicate<AssetDto> filter, int page, int perPage, DBSort.SortBuilder sort) {
        final var searchQuery = searchQueryParser.parse(query).toDBQuery();
        // "name" is whitelisted, so this fallback is never null.
        final var effectiveSort = sort == null ? getSortBuilder("asc", "name") : sort;
        if (filter == null) {
            return findPaginatedWithQueryAndSort(searchQuery, effectiveSort, page, perPage);
        }
        return findPaginatedWithQueryFilterAndSort(searchQuery, filter, effectiveSort, page, perPage);
    }

    /**
     * The event is built from the value save returns, not from the argument.
     */
    public AssetDto saveAndPostEvent(AssetDto asset) {
        final AssetDto savedAsset = super.save(asset);
        this.clusterEventBus.post(AssetSaved.create(savedAsset));
        return savedAsset;
    }

    /**
     * Set.of throws NullPointerException on a null id, so a null value fails before any query
     * runs.
     */
    public List<AssetDto> getAllByAssetField(String field, String id) {
        return getAllByAssetField(field, Set.of(id));
    }

    public List<AssetDto> getAllByAssetField(String field, Set<String> id) {
        // Matches documents whose field equals any value in the set, or whose array field holds
        // any of them; an empty set matches nothing.
        try (final DBCursor<AssetDto> cursor = db.find(DBQuery.in(field, id))) {
            return cursor.toArray();
        }
    }

    public List<AssetDto> getWithCategory(String category) {
        // "category" is a list, so this finds assets whose list contains the given category.
        try (final DBCursor<AssetDto> cursor = db.find(DBQuery.in("category", category))) {
            return cursor.toArray();
        }
    }

    public List<AssetDto> getWithPriority(int priority) {
        // Exact match only: priority 3 finds neither 2 nor 4.
        try (final DBCursor<AssetDto> cursor = db.find(DBQuery.is("priority", priority))) {
            return cursor.toArray();
        }
    }

    public AssetDto findOne(String field, String id) {
        // Gives the first match, or null when none exists.
        return db.findOne(DBQuery.in(field, id));
    }

    /**
     * The new rev comes from the caller's rev, not the stored one: passing 4 stores 5 whatever the
     * document held, and a null rev throws on unboxing. Entries in values are set after the bump,
     * so a key "rev" or "rev_date" overrides it; keys are raw Mongo paths such as "details.owner".
     */
    public void updateValuesAndPostEvent(String id, Integer rev, Map<String, Object> values) {
        final DBUpdate.Builder builder = new DBUpdate.Builder();
        builder.set("rev", rev + 1).set("rev_date", DateTime.now(DateTimeZone.UTC));
        for (String key: values.keySet()) {
            builder.set(key, values.get(key));
        }
        // A string that is not a valid ObjectId throws IllegalArgumentException here, before
        // anything is written.
        final ObjectId objectId = new ObjectId(id);
        db.updateById(objectId, builder);
        // The event carries the stored state read back after the update; if no document has this
        // id, no event is posted.
        final AssetDto savedAsset = db.findOneById(objectId);
        if (savedAsset != null) {
            this.clusterEventBus.post(AssetSaved.create(savedAsset));
        }
    }

    /**
     * The event carries only the id string, since the asset itself is no longer read.
     */
    public void deleteAndPostEvent(String id) {
        super.delete(id);
        this.clusterEventBus.post(AssetDeleted.create(id));
    }

    /**
     * Removes every asset whose imported_from equals backendId and posts no AssetDeleted events
     * for them.
     */
    public void deleteByImportBackend(String backendId) {
        db.remove(DBQuery.is("imported_from", backendId));
    }
}
