package org.zennoren.plugins.securityapp.asset.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.BasicDBObject;
import org.graylog2.database.MongoCollection;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationStrength;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.asset.AssetEventRiskScoreHandler;
import org.zennoren.plugins.securityapp.asset.events.AssetDeleted;
import org.zennoren.plugins.securityapp.asset.events.AssetSaved;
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

/**
 * Stores assets in the "assets" collection. Only the ...AndPostEvent methods and the delete
 * methods announce changes on the cluster event bus; plain save() posts nothing.
 */
public class DBAssetService {

    public static final String COLLECTION_NAME = "assets";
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
     * Keys usable in a search query and the document paths they map to. Any other key cannot
     * address a field. "priority" and "cvss" are compared as integers and "id" as an ObjectId.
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

    private final MongoCollection<AssetDto> collection;
    private final MongoUtils<AssetDto> mongoUtils;
    private final MongoPaginationHelper<AssetDto> paginationHelper;
    private final ClusterEventBus clusterEventBus;
    private final SearchQueryParser searchQueryParser;

    @Inject
    public DBAssetService(MongoCollections mongoCollections,
                          ClusterEventBus clusterEventBus) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AssetDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.clusterEventBus = clusterEventBus;
        // Bare terms without a key are matched against "name".
        this.searchQueryParser = new SearchQueryParser("name", ALLOWED_FIELDS);

        // English collation at SECONDARY strength ignores case but not accents. With unique(true),
        // "Server" cannot be stored next to "server", while "résumé" and "resume" can coexist.
        final IndexOptions caseInsensitiveOptions = new IndexOptions()
                .collation(Collation.builder()
                        .locale("en")
                        .collationStrength(CollationStrength.SECONDARY)
                        .build())
                .unique(true);
        // Runs on every construction. Repeating createIndex with the same key and options changes
        // nothing.
        collection.createIndex(new BasicDBObject("name", 1), caseInsensitiveOptions);
    }

    public Optional<AssetDto> get(String id) {
        return mongoUtils.getById(id);
    }

    /**
     * A null filter pages on the database query alone. A non-null predicate is handed to the
     * pagination helper as an extra filter on the loaded assets.
     */
    public PaginatedList<AssetDto> findPaginated(final String query,
                                                 final int page,
                                                 final int perPage,
                                                 final Bson sort,
                                                 Predicate<AssetDto> filter) {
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

    /**
     * With an id, the stored document is replaced as a whole, so fields absent from the DTO are
     * dropped. No upsert is requested, so an unknown id inserts nothing. Without an id, the id
     * assigned on insert is copied into the returned DTO.
     */
    public AssetDto save(AssetDto asset) {
        AssetDto savedAsset;
        if (asset.id() != null) {
            collection.replaceOne(MongoUtils.idEq(asset.id()), asset);
            savedAsset = asset;
        } else {
            String id = MongoUtils.insertedIdAsString(collection.insertOne(asset));
            savedAsset = asset.toBuilder().id(id).build();
        }
        return savedAsset;
    }

    /**
     * Saves first so the posted event carries the id assigned on insert.
     */
    public AssetDto saveAndPostEvent(AssetDto asset) {
        AssetDto savedAsset = save(asset);
        clusterEventBus.post(AssetSaved.create(savedAsset));
        return savedAsset;
    }

    public List<AssetDto> getAllByAssetField(String field, String value) {
        return getAllByAssetField(field, Set.of(value));
    }

    /**
     * Matches documents where the field equals any of the values, or any element of an array field
     * does. An empty set matches nothing.
     */
    public List<AssetDto> getAllByAssetField(String field, Set<String> values) {
        return MongoUtils.stream(collection.find(Filters.in(field, values))).toList();
    }

    /**
     * ORs one "in" clause per map entry. MongoDB rejects an empty $or array, so callers pass at
     * least one entry.
     */
    public List<AssetDto> getAnyByAssetFields(Map<String, Set<String>> fields) {
        final List<Bson> dbQueries = new ArrayList<>();
        for (Map.Entry<String, Set<String>> field : fields.entrySet()) {
            dbQueries.add(Filters.in(field.getKey(), field.getValue()));
        }
        return MongoUtils.stream(collection.find(Filters.or(dbQueries))).toList();
    }

    public List<AssetDto> getWithCategory(String category) {
        return MongoUtils.stream(collection.find(Filters.in("category", category))).toList();
    }

    public List<AssetDto> getWithPriority(int priority) {
        return MongoUtils.stream(collection.find(Filters.eq("priority", priority))).toList();
    }

    /**
     * Sets "rev" to revision + 1 and stamps "rev_date" in UTC. A null revision throws on unboxing.
     * The document is matched by id alone. Returning the document after the update lets the event
     * carry the stored state.
     */
    public void updateValuesAndPostEvent(String id, final Integer revision, final Map<String, Object> fieldValues) {
        Bson updates = Updates.combine(
                Updates.set("rev", revision + 1),
                Updates.set("rev_date", DateTime.now(DateTimeZone.UTC))
        );
        for (String field : fieldValues.keySet()) {
            updates = Updates.combine(
                    updates,
                    Updates.set(field, fieldValues.get(field))
            );
        }
        final AssetDto savedAsset = collection.findOneAndUpdate(MongoUtils.idEq(id), updates,
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
        clusterEventBus.post(AssetSaved.create(savedAsset));
    }

    public void deleteAndPostEvent(String id) {
        this.collection.deleteOne(MongoUtils.idEq(id));
        this.clusterEventBus.post(AssetDeleted.create(id));
    }

    /**
     * Ids are collected first because each deleted asset needs its own AssetDeleted event.
     */
    public long deleteByImportedFrom(String scannerId) {
        final Set<String> idsToDelete = MongoUtils.stream(collection.find(Filters.eq("imported_from", scannerId)))
                .map(AssetDto::id)
                .collect(Collectors.toSet());
        return deleteAndPost(idsToDelete);
    }

    /**
     * Limits deletion to assets with at least one vulnerability entry whose scan_id is in scanIds.
     */
    public long deleteByImportedFrom(String scannerId, Set<String> scanIds) {
        final Set<String> idsToDelete = MongoUtils.stream(collection.find(Filters.and(Filters.eq("imported_from", scannerId), scanIdIn(scanIds))))
                .map(AssetDto::id)
                .collect(Collectors.toSet());
        return deleteAndPost(idsToDelete);
    }

    /**
     * Events are posted before the delete runs. The returned count comes from the database and can
     * be lower than the number of events if some ids are already gone.
     */
    private long deleteAndPost(Set<String> idsToDelete) {
        idsToDelete.forEach(id -> clusterEventBus.post(AssetDeleted.create(id)));
        // Ids are converted because _id is stored as an ObjectId. An id that is not a valid
        // ObjectId string throws here, after its events have been posted.
        return collection.deleteMany(Filters.in("_id", idsToDelete.stream().map(ObjectId::new).collect(Collectors.toSet())))
                .getDeletedCount();
    }

    /**
     * Removes only the vulnerability entries from this scanner and keeps the asset. Returns the
     * number of assets that changed, not the number of entries removed.
     */
    public long clearVulnerabilities(final String scannerId) {
        final Bson update = Updates.pull("vulnerabilities", Filters.eq("scanner_id", scannerId));
        return collection.updateMany(Filters.exists("vulnerabilities"), update).getModifiedCount();
    }

    /**
     * Never lowers a stored score. A stored 40 with a new score of 70 becomes 70. A new score of
     * 30 leaves 40, and an equal score also matches nothing. Callers pass at least one score
     * because the driver rejects an empty write list.
     */
    public void bulkSetHighestRiskScores(Collection<AssetEventRiskScoreHandler.AssetRiskScore> scores) {
        collection.bulkWrite(
                scores.stream()
                        .map(score -> new UpdateOneModel<AssetDto>(
                                Filters.and(
                                        Filters.eq("_id", new ObjectId(score.id())),
                                        Filters.or(
                                                // update only if value in db is smaller then the one in score
                                                Filters.lt("highest_risk_score", score.riskScore()),
                                                // update if no value yet exists in db
                                                Filters.exists("highest_risk_score", false)
                                        )
                                ),
                                Updates.set("highest_risk_score", score.riskScore())))
                        .toList());
    }

    public long clearVulnerabilities(final String scannerId, Set<String> scanIds) {
        // Both conditions apply to the same array entry. An entry from this scanner with a
        // different scan_id stays.
        final Bson update = Updates.pull("vulnerabilities", Filters.and(
                Filters.eq("scanner_id", scannerId),
                Filters.in("scan_id", scanIds)
        ));
        return collection.updateMany(Filters.exists("vulnerabilities"), update).getModifiedCount();
    }

    private static Bson scanIdIn(Set<String> scanIds) {
        return Filters.in("vulnerabilities.scan_id", scanIds);
    }
}
