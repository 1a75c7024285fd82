/*
 * Stores past revisions of assets in the "asset_history" collection as AssetDto documents keyed to
 * an asset through orig_id. saveAssetRevision prunes the oldest stored revisions when a configured
 * cap is reached, then inserts a copy of the asset with its id cleared. Other methods read
 * revisions by orig_id and rev, delete an inclusive rev range, or group every revision older than
 * a date. Paged listing parses a search query against a fixed whitelist of fields and sorts by a
 * whitelisted field, falling back to ascending name.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedDbService;
import org.graylog2.database.PaginatedList;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.mongojack.DBCursor;
import org.mongojack.DBQuery;
import org.mongojack.DBSort;

public class DBAssetHistoryService extends PaginatedDbService<AssetDto> {

    public static final String COLLECTION_NAME = "asset_history";

    /**
     * Unboxed in saveAssetRevision, so the injected binding must not be null.
     */
    private final Integer maxHistoryRevisions;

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
     * Maps user-facing search and sort names to Mongo fields and value types, and holds the only
     * keys getSortBuilder accepts. Unlike the live asset store it also exposes orig_id, rev and
     * rev_date; dn and imported_from can be neither searched nor sorted on.
     */
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS =
            ImmutableMap.<String, SearchQueryField>builder()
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
    public DBAssetHistoryService(MongoConnection mongoConnection,
                                 MongoJackObjectMapperProvider mapper,
                                 @Named("assets_history_max_revisions") Integer maxRevisions) {
        super(mongoConnection, mapper, AssetDto.class, COLLECTION_NAME);
        this.maxHistoryRevisions = maxRevisions;
        // Terms given with no field prefix are matched against name.
        this.searchQueryParser = new SearchQueryParser("name", ALLOWED_FIELDS);
    }

    public PaginatedList<AssetDto> findPaginated(String query, int page, int perPage, String order, String sortByField, Predicate<AssetDto> filter) {
        DBSort.SortBuilder sortBuilder = getSortBuilder(order, sortByField);
        return getAssetPaginatedList(query, filter, page, perPage, sortBuilder);
    }

    /**
     * Gives null for a null or unknown key, which getAssetPaginatedList turns into an ascending
     * sort on name instead of an error. For example "rev_date" sorts on the rev_date field, while
     * "dn" falls back to name.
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
        // The fallback goes through this class's getSortBuilder as well; "name" is whitelisted, so
        // it never yields null.
        final var effectiveSort = sort == null ? getSortBuilder("asc", "name") : sort;
        // With no predicate only the parsed query restricts results; otherwise the predicate must
        // also accept each returned record.
        if (filter == null) {
            return findPaginatedWithQueryAndSort(searchQuery, effectiveSort, page, perPage);
        }
        return findPaginatedWithQueryFilterAndSort(searchQuery, filter, effectiveSort, page, perPage);
    }

    /**
     * $in with a single value also matches array fields that contain it, such as
     * details.hostnames; gives the first match, or null when none match.
     */
    public AssetDto findOne(String field, String value) {
        return db.findOne(DBQuery.in(field, value));
    }

    public List<AssetDto> getAllByAssetField(String field, String value) {
        // Reads every match into a list before try-with-resources closes the cursor.
        try (final DBCursor<AssetDto> cursor = db.find(DBQuery.in(field, value))) {
            return cursor.toArray();
        }
    }

    public List<AssetDto> getAllOrderedRevisions(String id) {
        final DBQuery.Query query = DBQuery.is("orig_id", id);
        // "rev" is whitelisted, so revisions come back oldest first.
        final DBSort.SortBuilder sort = getSortBuilder("asc", "rev");
        return streamQueryWithSort(query, sort)
                .collect(Collectors.toList());
    }

    public Optional<AssetDto> getRevision(String id, Integer revision) {
        final DBQuery.Query query = DBQuery.and(
                DBQuery.is("orig_id", id),
                DBQuery.is("rev", revision)
        );
        // A missing revision becomes an empty Optional instead of null.
        return Optional.ofNullable(db.findOne(query));
    }

    /**
     * A cap of zero or less keeps unlimited history. The live asset's id is matched against
     * orig_id. At or above the cap, the lowest revs are deleted first until, with the new one, the
     * count is back at the cap: with a cap of 3 and revs 4, 5 and 6 stored, rev 4 goes.
     */
    public void saveAssetRevision(AssetDto revision) {
        // The number removed is size - cap + 1: with a cap of 3 and five revisions stored, three
        // go, leaving two plus the new one. Pruning happens before the insert, so for a moment
        // fewer revisions than the cap are stored.
        if (maxHistoryRevisions > 0) {
            final var existingRevisions = getAllByAssetField("orig_id", revision.id());
            if (existingRevisions.size() >= maxHistoryRevisions) {
                existingRevisions.stream().sorted(Comparator.comparingInt(AssetDto::revision))
                        .limit(existingRevisions.size() - maxHistoryRevisions + 1)
                        .forEach(oldestRevision -> delete(oldestRevision.id()));
            }
        }
        // Clearing the id makes save store a new document instead of overwriting one that has the
        // live asset's id.
        save(revision.toBuilder().id(null).build());
    }

    /**
     * Both bounds are inclusive: min 2 and max 4 removes revs 2, 3 and 4 of that asset; min above
     * max removes nothing.
     */
    public void deleteRevisions(String origId, int min, int max) {
        final var revisionQuery = DBQuery.and(DBQuery.greaterThanEquals("rev", min),
                DBQuery.lessThanEquals("rev", max));
        final var query = DBQuery.and(DBQuery.is("orig_id", origId), revisionQuery);
        db.remove(query);
    }

    /**
     * Only revisions strictly older than date are read. groupingBy keeps encounter order, so each
     * asset's list stays sorted by ascending rev.
     */
    public Map<String, List<AssetDto>> getRevisionsOlderThan(DateTime date) {
        final var sort = getSortBuilder("asc", "rev");
        return streamQueryWithSort(DBQuery.lessThan("rev_date", date), sort)
                .collect(Collectors.groupingBy(AssetDto::originalId));
    }
}
