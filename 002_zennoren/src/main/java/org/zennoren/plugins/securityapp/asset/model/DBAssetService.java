/*
 * Stores security assets in a MongoDB collection and serves as their data access layer. It reads
 * assets by id, by detail field values, category, priority or risk score, and runs paged searches
 * parsed from a query string. It writes whole assets, single fields, bulk score updates and
 * deletions. Writes named ...AndPostEvent, and the delete helpers, announce each change on the
 * cluster event bus as AssetSaved or AssetDeleted; plain save, the bulk writes,
 * clearVulnerabilities and incrementAllPriorities post nothing. The constructor builds a unique
 * case-insensitive index on name, which getWithName relies on. Streams marked MustBeClosed hold
 * open cursors that callers must close.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationStrength;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.Updates;

import com.google.errorprone.annotations.MustBeClosed;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.asset.AssetEventRiskScoreHandler;
import org.zennoren.plugins.securityapp.asset.events.AssetDeleted;
import org.zennoren.plugins.securityapp.asset.events.AssetSaved;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DBAssetService {

    public static final String COLLECTION_NAME = "assets";
    /**
     * Dotted paths into stored documents: details.* paths address the type-specific detail fields
     * of an asset, and vulnerabilities.* paths reach the per-scanner entries and the
     * vulnerabilities nested inside them.
     */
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
    public static final String SCANNER_ID_FIELD = "vulnerabilities.scanner_id";
    public static final String VULNERABILITY_ID_FIELD = "vulnerabilities.vulnerabilities.vulnerability_id";
    public static final String VULNERABILITY_CVE_FIELD = "vulnerabilities.vulnerabilities.cve";
    public static final String VULNERABILITY_SEVERITY_FIELD = "vulnerabilities.vulnerabilities.severity";
    public static final String VULNERABILITY_CVSS_FIELD = "vulnerabilities.vulnerabilities.cvss";
    /**
     * Maps the field names a search query may use to stored paths and value types, so a term on
     * hostnames becomes a filter on details.hostnames. The id term is parsed as an ObjectId
     * against _id, and priority and cvss are parsed as integers. distinctFieldValues looks names
     * up here too, so only these keys can be listed.
     */
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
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
            .put("vulnerability_id", SearchQueryField.create(VULNERABILITY_ID_FIELD))
            .put("cve", SearchQueryField.create(VULNERABILITY_CVE_FIELD))
            .put("severity", SearchQueryField.create(VULNERABILITY_SEVERITY_FIELD))
            .put("cvss", SearchQueryField.create(VULNERABILITY_CVSS_FIELD, SearchQueryField.Type.INT))
            .build();

    /**
     * English collation at secondary strength ignores case but not accents, so "Server" equals
     * "server". It matches the collation of the unique name index, so getWithName can use that
     * index.
     */
    private static final Collation CASE_INSENSITIVE = Collation.builder()
            .locale("en")
            .collationStrength(CollationStrength.SECONDARY)
            .build();

    private final MongoCollection<AssetDto> collection;
    private final MongoUtils<AssetDto> mongoUtils;
    /**
     * Runs the filtered, sorted and paged queries of findPaginated and
     * getPaginatedForEventPreview.
     */
    private final MongoPaginationHelper<AssetDto> paginationHelper;
    private final ClusterEventBus clusterEventBus;
    /**
     * Parses query strings against ALLOWED_FIELDS, with "name" given as the default field.
     */
    private final SearchQueryParser searchQueryParser;

    @Inject
    public DBAssetService(MongoCollections mongoCollections,
                          ClusterEventBus clusterEventBus) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AssetDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.clusterEventBus = clusterEventBus;
        this.searchQueryParser = new SearchQueryParser("name", ALLOWED_FIELDS);

        // The options repeat the CASE_INSENSITIVE collation and add uniqueness, so storing an
        // asset whose name equals another's, ignoring case, fails with a duplicate key error.
        final IndexOptions caseInsensitiveOptions = new IndexOptions()
                .collation(Collation.builder()
                        .locale("en")
                        .collationStrength(CollationStrength.SECONDARY)
                        .build())
                .unique(true);
        // Runs on every construction. Creating an index identical to an existing one changes
        // nothing, but an existing name index with different options makes this call fail.
        collection.createIndex(new BasicDBObject("name", 1), caseInsensitiveOptions);
    }

    public Optional<AssetDto> get(String id) {
        return mongoUtils.getById(id);
    }

    public PaginatedList<AssetDto> findPaginated(final String query,
                                                 final int page,
                                                 final int perPage,
                                                 final Bson sort,
                                                 Predicate<AssetDto> filter) {
        // The query is parsed once and both branches apply the same filter, sort and paging. A
        // non-null predicate goes to the page call as a further test of each result, and null
        // takes the plain page call.
        final SearchQuery searchQuery = searchQueryParser.parse(query);
        return filter == null ? paginationHelper
                .filter(searchQuery.toBson())
                .sort(sort)
                .perPage(perPage)
                .page(page) : paginationHelper
                .filter(searchQuery.toBson())
                .sort(sort)
                .perPage(perPage)
                .page(page, filter);
    }

    public AssetDto save(AssetDto asset) {
        AssetDto savedAsset;
        // An id means the asset exists, so the document with that id is replaced whole and the
        // input is returned as is. If no document has the id, replaceOne changes nothing. Without
        // an id, the generated id is read from the insert result and set on a copy. No event is
        // posted here.
        if (asset.id() != null) {
            collection.replaceOne(MongoUtils.idEq(asset.id()), asset);
            savedAsset = asset;
        } else {
            String id = MongoUtils.insertedIdAsString(collection.insertOne(asset));
            savedAsset = asset.toBuilder().id(id).build();
        }
        return savedAsset;
    }

    public AssetDto saveAndPostEvent(AssetDto asset) {
        AssetDto savedAsset = save(asset);
        // The event carries the saved copy, so for new assets listeners also get the generated id.
        clusterEventBus.post(AssetSaved.create(savedAsset));
        return savedAsset;
    }

    public List<AssetDto> getAllByAssetField(String field, String value) {
        // Set.of throws on a null value, so a null value fails before any query runs.
        return getAllByAssetField(field, Set.of(value));
    }

    public List<AssetDto> getAllByAssetField(String field, Set<String> values) {
        // Matches assets whose field equals any of the values, or whose array field holds any of
        // them. No collation is applied, so strings compare exactly as given.
        return MongoUtils.stream(collection.find(Filters.in(field, values))).toList();
    }

    public List<AssetDto> getAnyByAssetFields(Map<String, Set<String>> fields) {
        final List<Bson> dbQueries = new ArrayList<>();
        for (Map.Entry<String, Set<String>> field : fields.entrySet()) {
            dbQueries.add(Filters.in(field.getKey(), field.getValue()));
        }
        return MongoUtils.stream(collection.find(Filters.or(dbQueries))).toList();
    }

    public List<AssetDto> getWithCategory(String category) {
        // An in-filter with a single value acts as equality here.
        return MongoUtils.stream(collection.find(Filters.in(AssetDto.FIELD_CATEGORY, category))).toList();
    }

    public List<AssetDto> getWithPriority(int priority) {
        return MongoUtils.stream(collection.find(Filters.eq(AssetDto.FIELD_PRIORITY, priority))).toList();
    }

    public void updateValuesAndPostEvent(String id, final Integer revision, final Map<String, Object> fieldValues) {
        // Every call sets the revision to revision + 1 and stamps the revision date in UTC,
        // whatever fields are given; for example, revision 4 stores 5. The revision is unboxed for
        // the addition, so it must not be null.
        Bson updates = Updates.combine(
                Updates.set(AssetDto.FIELD_REVISION, revision + 1),
                Updates.set(AssetDto.FIELD_REVISION_DATE, DateTime.now(DateTimeZone.UTC))
        );
        // Each entry adds one more set to the combined update; keys may be dotted paths.
        for (String field : fieldValues.keySet()) {
            updates = Updates.combine(
                    updates,
                    Updates.set(field, fieldValues.get(field))
            );
        }
        // With ReturnDocument.AFTER the call returns the document as stored after the update. Null
        // means no asset has the id, and then no event goes out.
        final AssetDto savedAsset = collection.findOneAndUpdate(MongoUtils.idEq(id), updates,
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
        if (savedAsset != null) {
            clusterEventBus.post(AssetSaved.create(savedAsset));
        }
    }

    public void deleteAndPostEvent(String id) {
        // AssetDeleted is posted after the delete, whether or not a document matched the id.
        this.collection.deleteOne(MongoUtils.idEq(id));
        this.clusterEventBus.post(AssetDeleted.create(id));
    }

    /** Whether no asset is stored. */
    public boolean collectionIsEmpty() {
        return collection.countDocuments() == 0;
    }

    public long deleteByImportedFrom(String scannerId) {
        // Collects the ids of every asset imported from this scanner first, so that one
        // AssetDeleted can be posted per id. The result is the number actually removed.
        final Set<String> idsToDelete = MongoUtils.stream(collection.find(Filters.eq(AssetDto.FIELD_IMPORTED_FROM, scannerId)))
                .map(AssetDto::id)
                .collect(Collectors.toSet());
        return deleteAndPost(idsToDelete);
    }

    public long deleteByImportedFrom(String scannerId, Set<String> scanIds) {
        // Narrows the match to this scanner's assets that hold a vulnerabilities scan_id in
        // scanIds.
        final Set<String> idsToDelete = MongoUtils.stream(collection.find(Filters.and(Filters.eq(AssetDto.FIELD_IMPORTED_FROM, scannerId), scanIdIn(scanIds))))
                .map(AssetDto::id)
                .collect(Collectors.toSet());
        return deleteAndPost(idsToDelete);
    }

    private long deleteAndPost(Set<String> idsToDelete) {
        // Events for all collected ids are posted before deleteMany runs. Ids are turned back into
        // ObjectIds because _id is stored as one, and a string would not match. An empty set posts
        // nothing, deletes nothing and returns 0.
        idsToDelete.forEach(id -> clusterEventBus.post(AssetDeleted.create(id)));
        return collection.deleteMany(Filters.in("_id", idsToDelete.stream().map(ObjectId::new).collect(Collectors.toSet())))
                .getDeletedCount();
    }

    public long clearVulnerabilities(final String scannerId) {
        // Pulls from each asset's vulnerabilities every entry whose scanner_id equals this scanner
        // and keeps other scanners' entries. Only assets that have the field are updated, and the
        // count covers only documents that actually changed.
        final Bson update = Updates.pull(AssetDto.FIELD_VULNERABILITIES, Filters.eq("scanner_id", scannerId));
        return collection.updateMany(Filters.exists(AssetDto.FIELD_VULNERABILITIES), update).getModifiedCount();
    }

    public void bulkSetHighestRiskScores(Collection<AssetEventRiskScoreHandler.AssetRiskScore> scores) {
        // Each score becomes one conditional update, and all are sent in a single bulk write. For
        // example, a stored value of 40 with score 55 stores 55, while a stored 70 is left alone
        // because the filter then matches nothing.
        collection.bulkWrite(
                scores.stream()
                        .map(score -> new UpdateOneModel<AssetDto>(
                                Filters.and(
                                        Filters.eq("_id", new ObjectId(score.id())),
                                        Filters.or(
                                                // update only if value in db is smaller then the one in score
                                                Filters.lt(AssetDto.FIELD_HIGHEST_RISK_SCORE, score.riskScore()),
                                                // update if no value yet exists in db
                                                Filters.exists(AssetDto.FIELD_HIGHEST_RISK_SCORE, false)
                                        )
                                ),
                                Updates.set(AssetDto.FIELD_HIGHEST_RISK_SCORE, score.riskScore())))
                        .toList());
    }

    public long clearVulnerabilities(final String scannerId, Set<String> scanIds) {
        // Both conditions must hold for the same entry, since $pull tests each array element
        // against the whole condition. Entries of this scanner from other scans stay.
        final Bson update = Updates.pull(AssetDto.FIELD_VULNERABILITIES, Filters.and(
                Filters.eq("scanner_id", scannerId),
                Filters.in("scan_id", scanIds)
        ));
        return collection.updateMany(Filters.exists(AssetDto.FIELD_VULNERABILITIES), update).getModifiedCount();
    }

    private static Bson scanIdIn(Set<String> scanIds) {
        // Matches assets where any vulnerabilities entry has one of the scan ids. It is combined
        // with the imported-from filter in deleteByImportedFrom.
        return Filters.in("vulnerabilities.scan_id", scanIds);
    }
    /**
     * Detail fields whose values are compared without case: lookups lowercase their value first.
     */
    public static final Set<String> CASE_INSENSITIVE_FIELDS = Set.of(MACHINE_HOSTNAMES_FIELD, USER_USERNAME_FIELD, USER_EMAIL_ADDRESSES_FIELD);

    /**
     * New risk scores of one asset after an event fired or closed; eventDefinitionId names the
     * definition that caused it.
     */
    public record RiskAndMaxScoreUpdate(String id, double riskScore, double highestRiskScore, double normalizedRiskScore,
                                        String eventDefinitionId) {
    }

    /**
     * New vulnerability factor of one asset, written by bulkSetVulnerabilityFactors.
     */
    public record VulnerabilityFactorUpdate(String id, double vulnerabilityFactor) {
    }

    /**
     * Posted after closed events lowered the scores of these assets.
     */
    public record RiskScoresDecreased(Set<RiskAndMaxScoreUpdate> scores) {
    }

    /**
     * Inserts the asset (it has no id yet) and announces it.
     */
    public AssetDto createAndPostEvent(AssetDto asset) {
        // The id is read from the insert result and set on the returned copy, which the event also
        // carries. A name equal to another asset's, ignoring case, fails on the unique index
        // before any event is posted.
        final String id = MongoUtils.insertedIdAsString(collection.insertOne(asset));
        final AssetDto savedAsset = asset.toBuilder().id(id).build();
        clusterEventBus.post(AssetSaved.create(savedAsset));
        return savedAsset;
    }

    /**
     * Replaces the stored asset with the given one (matched by its id) and announces it.
     */
    public AssetDto updateAndPostEvent(AssetDto asset) {
        // requireNonNull fails before anything is written when the asset has no id. replaceOne
        // does not insert when no document has the id.
        collection.replaceOne(MongoUtils.idEq(Objects.requireNonNull(asset.id())), asset);
        clusterEventBus.post(AssetSaved.create(asset));
        return asset;
    }

    /**
     * Sets the given fields (dotted paths allowed) on one asset and announces the stored result.
     */
    public void updateValuesAndPostEvent(String id, final Map<String, Object> fieldValues) {
        // All sets go into one combined update and apply together in a single findOneAndUpdate.
        // Unlike the revision overload, revision and revision date are left untouched.
        final Bson updates = Updates.combine(fieldValues.entrySet().stream()
                .map(entry -> Updates.set(entry.getKey(), entry.getValue()))
                .toList());
        // Returns the stored document after the change, or null when no asset has the id, in which
        // case no event is posted.
        final AssetDto savedAsset = collection.findOneAndUpdate(MongoUtils.idEq(id), updates,
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
        if (savedAsset != null) {
            clusterEventBus.post(AssetSaved.create(savedAsset));
        }
    }

    public Optional<AssetDto> getWithName(String name) {
        // Thanks to the collation, "WEB01" finds an asset stored as "web01". The unique name index
        // allows at most one such asset, so first() is either the match or null.
        return Optional.ofNullable(collection.find(Filters.eq(AssetDto.FIELD_NAME, name))
                .collation(CASE_INSENSITIVE)
                .first());
    }

    /**
     * The stream holds a database cursor and must be closed by the caller.
     */
    @MustBeClosed
    public Stream<AssetDto> streamAllByIdField(String field, Collection<?> values) {
        // Values go to Filters.in as given, so for _id they must be ObjectIds to match, as
        // getAssetNames converts them.
        return MongoUtils.stream(collection.find(Filters.in(field, values)));
    }

    /**
     * Matches any one of the field/value groups; an empty map matches nothing.
     */
    @MustBeClosed
    public Stream<AssetDto> streamAnyByAssetFields(Map<String, Set<String>> fields) {
        // Returning early avoids sending an or with no clauses.
        if (fields.isEmpty()) {
            return Stream.empty();
        }
        return MongoUtils.stream(collection.find(Filters.or(fields.entrySet().stream()
                .map(field -> Filters.in(field.getKey(), field.getValue()))
                .toList())));
    }

    /**
     * Every stored asset. The stream holds a database cursor and must be closed by the caller.
     */
    @MustBeClosed
    public Stream<AssetDto> streamAll() {
        // No filter and no sort, so assets arrive in the server's natural order.
        return MongoUtils.stream(collection.find());
    }

    @MustBeClosed
    public Stream<AssetDto> streamWithCategory(String category) {
        return MongoUtils.stream(collection.find(Filters.eq(AssetDto.FIELD_CATEGORY, category)));
    }

    @MustBeClosed
    public Stream<AssetDto> streamWithPriority(int priority) {
        // Exact match; stored priorities shift when incrementAllPriorities runs.
        return MongoUtils.stream(collection.find(Filters.eq(AssetDto.FIELD_PRIORITY, priority)));
    }

    /**
     * Names by id; ids that are no valid ObjectId or no stored asset are left out.
     */
    public Map<String, String> getAssetNames(Set<String> ids) {
        // Invalid strings are dropped first because new ObjectId throws on them. toMap would throw
        // on a repeated key, but _id values are unique.
        final Set<ObjectId> objectIds = ids.stream().filter(ObjectId::isValid).map(ObjectId::new).collect(Collectors.toSet());
        return MongoUtils.stream(collection.find(Filters.in("_id", objectIds)))
                .collect(Collectors.toMap(AssetDto::id, AssetDto::name));
    }

    /**
     * Pages of id and name only, for pickers. The query is parsed like findPaginated's.
     */
    public PaginatedList<AssetIdAndName> findPaginatedLabels(String query, int page, int perPage, Bson sort) {
        final Bson filter = searchQueryParser.parse(query).toBson();
        // Pages start at 1: page 3 with perPage 20 skips 40 and reads 20. Page 0 or below reads
        // like page 1 because of the max. Only id and name are kept from each document read.
        final List<AssetIdAndName> labels = MongoUtils.stream(collection.find(filter).sort(sort).skip(Math.max(0, page - 1) * perPage).limit(perPage))
                .map(asset -> new AssetIdAndName(asset.id(), asset.name()))
                .toList();
        // The total comes from a separate count with the same filter, so it can differ from the
        // page if assets change in between.
        return new PaginatedList<>(labels, (int) collection.countDocuments(filter), page, perPage);
    }

    /**
     * The assets an asset event would look at: of the given type, and in one of the categories and
     * priorities when those are given (null or empty means any).
     */
    public PaginatedList<AssetDto> getPaginatedForEventPreview(int page, int perPage, Bson sort, Set<String> categories,
                                                              Set<Integer> priorities, String assetType) {
        // Copied into a mutable list so the type filter can be appended. With no filters at all,
        // Filters.empty() matches every asset.
        final List<Bson> filters = new ArrayList<>(categoryAndPriorityFilters(categories, priorities));
        if (assetType != null) {
            filters.add(Filters.eq(ASSET_TYPE_FIELD, assetType));
        }
        return paginationHelper.filter(filters.isEmpty() ? Filters.empty() : Filters.and(filters))
                .sort(sort)
                .perPage(perPage)
                .page(page);
    }

    public List<AssetDto> getWithRiskScoreHigherThan(double threshold) {
        // Strictly greater: an asset whose normalized score equals the threshold is left out.
        return MongoUtils.stream(collection.find(Filters.gt(AssetDto.FIELD_NORMALIZED_RISK_SCORE, threshold))).toList();
    }

    /**
     * Assets above the normalized risk score threshold, narrowed to the categories and priorities
     * when those are given.
     */
    public List<AssetDto> getForEvent(double threshold, Set<String> categories, Set<Integer> priorities) {
        final List<Bson> filters = new ArrayList<>(categoryAndPriorityFilters(categories, priorities));
        // The threshold filter is always present, so the and has at least one clause. For example,
        // threshold 50 with categories {server} and no priorities finds server assets scoring
        // above 50.
        filters.add(Filters.gt(AssetDto.FIELD_NORMALIZED_RISK_SCORE, threshold));
        return MongoUtils.stream(collection.find(Filters.and(filters))).toList();
    }

    private static List<Bson> categoryAndPriorityFilters(Set<String> categories, Set<Integer> priorities) {
        final List<Bson> filters = new ArrayList<>();
        // Null and empty sets both add no filter and so mean any value; each non-empty set becomes
        // an in-filter.
        if (categories != null && !categories.isEmpty()) {
            filters.add(Filters.in(AssetDto.FIELD_CATEGORY, categories));
        }
        if (priorities != null && !priorities.isEmpty()) {
            filters.add(Filters.in(AssetDto.FIELD_PRIORITY, priorities));
        }
        return filters;
    }

    /**
     * The distinct stored values of the requested detail fields, e.g. ["hostnames"] gives every
     * hostname any asset has. Unknown field names are ignored.
     */
    public AssetFilterOptions distinctFieldValues(List<String> fields) {
        final Map<String, Set<String>> values = new HashMap<>();
        for (String field : fields) {
            // Maps the requested name to its stored path, for example "hostnames" to
            // details.hostnames, and skips unknown names. distinct decodes values as strings and
            // lists array elements one by one.
            final SearchQueryField queryField = ALLOWED_FIELDS.get(field);
            if (queryField != null) {
                values.put(field, collection.distinct(queryField.getDbField(), String.class).into(new HashSet<>()));
            }
        }
        // Fields that were not requested reach the result as null.
        return new AssetFilterOptions(null,
                values.get("hostnames"), values.get("ip_addresses"), values.get("mac_addresses"),
                values.get("usernames"), values.get("user_ids"), values.get("email_addresses"),
                values.get("first_name"), values.get("last_name"));
    }

    /**
     * A new priority takes value 1, so every asset priority moves up by one.
     */
    public void incrementAllPriorities() {
        // Only assets that have a priority change; for example, priorities 1, 2 and 3 become 2, 3
        // and 4.
        collection.updateMany(Filters.exists(AssetDto.FIELD_PRIORITY), Updates.inc(AssetDto.FIELD_PRIORITY, 1));
    }

    /**
     * Stores new scores. With addEventDefinition the firing definition joins the asset's risk
     * event definitions.
     */
    public void bulkSetRiskScores(Collection<RiskAndMaxScoreUpdate> scores, boolean addEventDefinition) {
        // bulkWrite does not accept an empty list of writes, so an empty input returns early.
        if (scores.isEmpty()) {
            return;
        }
        collection.bulkWrite(scores.stream()
                .map(score -> {
                    // The three scores are always set together. The list is mutable so the event
                    // definition update can be appended.
                    final List<Bson> updates = new ArrayList<>(List.of(
                            Updates.set(AssetDto.FIELD_RISK_SCORE, score.riskScore()),
                            Updates.set(AssetDto.FIELD_HIGHEST_RISK_SCORE, score.highestRiskScore()),
                            Updates.set(AssetDto.FIELD_NORMALIZED_RISK_SCORE, score.normalizedRiskScore())));
                    // addToSet stores each definition id once, even when it fires repeatedly. A
                    // null id is skipped even when addEventDefinition is true.
                    if (addEventDefinition && score.eventDefinitionId() != null) {
                        updates.add(Updates.addToSet(AssetDto.FIELD_RISK_EVENT_DEFINITION_IDS, score.eventDefinitionId()));
                    }
                    // Matches by id alone; an id with no stored asset matches nothing and writes
                    // nothing.
                    return new UpdateOneModel<AssetDto>(MongoUtils.idEq(score.id()), Updates.combine(updates));
                })
                .toList());
    }

    public void bulkSetVulnerabilityFactors(Collection<VulnerabilityFactorUpdate> updates) {
        // Same early return as in bulkSetRiskScores.
        if (updates.isEmpty()) {
            return;
        }
        collection.bulkWrite(updates.stream()
                .map(update -> new UpdateOneModel<AssetDto>(MongoUtils.idEq(update.id()),
                        Updates.set(AssetDto.FIELD_VULNERABILITY_FACTOR, update.vulnerabilityFactor())))
                .toList());
    }

    /**
     * Vulnerability factors by asset id, for the stored assets among the ids.
     */
    public Map<String, Double> findAssetVulnerabilityFactors(Collection<String> ids) {
        // Same id handling as getAssetNames; ids given twice collapse in the set.
        final Set<ObjectId> objectIds = ids.stream().filter(ObjectId::isValid).map(ObjectId::new).collect(Collectors.toSet());
        return MongoUtils.stream(collection.find(Filters.in("_id", objectIds)))
                .collect(Collectors.toMap(AssetDto::id, AssetDto::vulnerabilityFactor));
    }

    /**
     * The creation time of the oldest stored asset among the ids; empty when none is stored.
     */
    public Optional<DateTime> findEarliestAssetCreationDate(Collection<String> ids) {
        final Set<ObjectId> objectIds = ids.stream().filter(ObjectId::isValid).map(ObjectId::new).collect(Collectors.toSet());
        // Sorting by creation time ascending and taking the first gives the oldest: of ids created
        // at t1 < t2, t1 is returned. The result is empty when no id is valid or stored, or when
        // createdAt is null.
        return Optional.ofNullable(collection.find(Filters.in("_id", objectIds))
                        .sort(new BasicDBObject(AssetDto.FIELD_CREATED_AT, 1))
                        .first())
                .map(AssetDto::createdAt);
    }
}
