/*
 * Stores bundle records in one MongoDB collection and switches enabled flags on a bundle and on
 * the elements of its packs and spotlight_packs arrays. Two handles share that collection. The
 * Jackson-mapped wrapper handles whole-record reads, saves and plain field updates. The raw driver
 * collection handles updates that need arrayFilters. Most writes find a bundle by its version
 * string, readOne uses bundle_id and delete uses the document ObjectId.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.ImmutableList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.client.model.DBCollectionUpdateOptions;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bson.types.ObjectId;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.shared.utilities.StringUtils;
import org.mongojack.DBQuery;
import org.mongojack.DBUpdate;
import org.mongojack.JacksonDBCollection;
import org.mongojack.WriteResult;

@Singleton
public class MongoBundleDao implements BundleDao {
    public static final String COLLECTION_NAME = "illuminate_bundle";

    /**
     * Method of the updating arrays (packs, spotlight_packs) attributes in mongo collection.
     * Requires the array to filter, and the name of the field in the array object to update.
     * Example: format(FORMAT_FIELD_ARRAY_FIELD, "packs", "enabled")
     */
    public static final String FORMAT_FIELD_ARRAY_FIELD = "%s.$[].%s";   // Formats <array>.$[].<field>
    /**
     * The identifier "element" must match the "element." prefix that filterPacks builds, because
     * MongoDB binds $[element] to the array filter with that name.
     */
    public static final String SPOTLIGHT_PACKS_ELEMENT = "spotlight_packs.$[element].";

    /**
     * Raw handle used for updates that pass DBCollectionUpdateOptions with arrayFilters; it is the
     * same collection the wrapper below maps.
     */
    private final DBCollection dbCollection;
    private final JacksonDBCollection<BundleRecord, ObjectId> jacksonDBCollection;

    @Inject
    public MongoBundleDao(MongoConnection mongoConnection, MongoJackObjectMapperProvider objectMapperProvider) {
        this.dbCollection = mongoConnection.getDatabase().getCollection(COLLECTION_NAME);
        this.jacksonDBCollection = JacksonDBCollection.wrap(dbCollection, BundleRecord.class,
                ObjectId.class, objectMapperProvider.get());
    }

    @Override
    public Optional<BundleRecord> readOne(String bundleId) {
        // Collects every match into a list and keeps the first, so duplicate bundle_id values give
        // whichever record the cursor returned first; none gives empty.
        return jacksonDBCollection.find(DBQuery.is("bundle_id", bundleId))
                .toArray()
                .stream()
                .findFirst();
    }

    @Override
    public BundleRecord save(final BundleRecord illuminateBundleStatusRecord) {
        final WriteResult<BundleRecord, ObjectId> save = jacksonDBCollection.save(illuminateBundleStatusRecord);
        return save.getSavedObject();
    }

    @Override
    public int delete(final String bundleId) {
        // Expects the hex ObjectId of the document, not its bundle_id; a string that is not a
        // valid ObjectId makes the constructor throw before any query runs. getN is the number of
        // removed documents, 0 or 1.
        final WriteResult<BundleRecord, ObjectId> delete = jacksonDBCollection.removeById(new ObjectId(bundleId));
        return delete.getN();
    }

    @Override
    public List<BundleRecord> readAll() {
        return jacksonDBCollection.find().toArray();
    }

    @Override
    public List<Version> readAllVersions() {
        // The projection fetches only version (plus _id). A version the parser returns null for is
        // dropped rather than failing the whole list.
        return StreamSupport.stream(
                jacksonDBCollection.getDbCollection().find(
                            new BasicDBObject(),
                            new BasicDBObject("version", true))
                        .spliterator(),
                false)
                .map(s -> s.get("version").toString())
                .map(IlluminateVersionParser::parse)
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public Optional<BundleRecord> readOneByVersion(final String version) {
        final DBQuery.Query filter = DBQuery.is("version", version);
        return Optional.ofNullable(jacksonDBCollection.findOne(filter));
    }

    @Override
    public Optional<BundleRecord> getActiveBundle() {
        // If several bundles are enabled, findOne returns just one of them.
        return Optional.ofNullable(jacksonDBCollection.findOne(queryEnabled()));
    }

    @Override
    public boolean hasActiveBundle() {
        // Counted through the cursor here and below: JacksonDBCollection.getCount calls a
        // DBCollection.getCount form that the 5.x legacy driver no longer has.
        return jacksonDBCollection.find(queryEnabled()).count() > 0;
    }

    private DBQuery.Query queryEnabled() {
        return DBQuery.is("enabled", true);
    }

    private DBQuery.Query querySpotlightPacksExist() {
        return DBQuery.exists("spotlight_packs");
    }

    /**
     * Each update changes at most one matching document, since multi is not set. Spotlight packs
     * are cleared first because the second update sets enabled to false, after which a query on
     * enabled=true would no longer find the bundle. The existence check keeps the $[] path off
     * documents without spotlight_packs.
     */
    @Override
    public void disableActiveBundle() {
        // Disable spotlight packs (if any)
        this.jacksonDBCollection.update(
                queryEnabled().and(querySpotlightPacksExist()),
                DBUpdate.set(StringUtils.f(FORMAT_FIELD_ARRAY_FIELD, "spotlight_packs", SpotlightPackRecord.FIELD_ENABLED),
                        false)
        );
        // One write clears the bundle flag and the enabled field of every packs element.
        this.jacksonDBCollection.update(
                queryEnabled(),
                DBUpdate.set("enabled", false)
                        .set(StringUtils.f(FORMAT_FIELD_ARRAY_FIELD, "packs", ProcessingPackRecord.FIELD_ENABLED), false)
        );
    }

    @Override
    public void enableBundle(final String version) {
        // Sets only the flag on the first bundle with this version; other bundles and the flags of
        // this bundle's packs are left as they are.
        this.jacksonDBCollection.update(queryByVersion(version), DBUpdate.set("enabled", true));
    }

    private DBQuery.Query queryByVersion(final String version) {
        return DBQuery.is("version", version);
    }

    @Override
    public void markPacksAsEnabled(final String version,
                                   final Set<String> processingPackIds,
                                   final Set<String> spotlightPackIds) {
        // An empty set is skipped, because $in over no values would match no element. Example: ids
        // {"a","b"} give $set packs.$[element].<enabled field> = true with the filter
        // element.<pack id field> in ["a","b"], so only those two elements change.
        if (!processingPackIds.isEmpty()) {
            this.dbCollection.update(
                    directQueryByVersion(version),
                    setFieldForMatchingPacks(ProcessingPackRecord.FIELD_ENABLED, true),
                    filterPacks(ProcessingPackRecord.FIELD_PACK_ID, processingPackIds));
        }
        if (!spotlightPackIds.isEmpty()) {
            this.dbCollection.update(
                    directQueryByVersion(version),
                    setFieldForMatchingSpotlightPacks(SpotlightPackRecord.FIELD_ENABLED, true),
                    filterPacks(SpotlightPackRecord.FIELD_PACK_ID, spotlightPackIds));
        }
    }

    /**
     * A plain DBObject, because the raw collection's update takes DBObject arguments instead of
     * mongojack queries.
     */
    private DBObject directQueryByVersion(String version) {
        return new BasicDBObject("version", version);
    }

    private DBObject setFieldForMatchingPacks(String fieldName, Object value) {
        return new BasicDBObject("$set", new BasicDBObject("packs" + ".$[element]." + fieldName, value));
    }

    private DBObject setFieldForMatchingSpotlightPacks(String fieldName, Object value) {
        return new BasicDBObject("$set", new BasicDBObject("spotlight_packs" + ".$[element]." + fieldName, value));
    }

    /**
     * Builds the single named filter that every $[element] path in this class relies on. An
     * element matches when its id field is any of the given values.
     */
    private <T> DBCollectionUpdateOptions filterPacks(String fieldName, Set<T> values) {
        return new DBCollectionUpdateOptions().arrayFilters(ImmutableList.of(
                new BasicDBObject("element." + fieldName,
                        new BasicDBObject("$in", values))
        ));
    }

    @Override
    public void markPacksAsDisabled(final String version,
                                    final Set<String> processingPackIds,
                                    final Set<String> spotlightPackIds) {
        if (!processingPackIds.isEmpty()) {
            this.dbCollection.update(
                    directQueryByVersion(version),
                    setFieldForMatchingPacks(ProcessingPackRecord.FIELD_ENABLED, false),
                    filterPacks(ProcessingPackRecord.FIELD_PACK_ID, processingPackIds));
        }
        // One $set nulls the content pack id and clears enabled. Both paths use $[element], so the
        // same filter picks which elements change.
        if (!spotlightPackIds.isEmpty()) {
            // Mark spotlight packs as disabled and clear their content pack id
            final DBObject updateFields = new BasicDBObject(
                    SPOTLIGHT_PACKS_ELEMENT + SpotlightPackRecord.FIELD_CONTENT_PACK_ID,
                    null)
                    .append(SPOTLIGHT_PACKS_ELEMENT + SpotlightPackRecord.FIELD_ENABLED, false);
            final DBObject spotlightPackUpdate = new BasicDBObject("$set", updateFields);
            this.dbCollection.update(
                    directQueryByVersion(version),
                    spotlightPackUpdate,
                    filterPacks(SpotlightPackRecord.FIELD_PACK_ID, spotlightPackIds));
        }
    }

    @Override
    public void setContentPackIdForSpotlightPack(String version, String spotlightPackId, String contentPackId) {
        // Wraps the one id in a singleton set so the shared filter can be reused. If no element
        // has this pack id, nothing is written.
        this.dbCollection.update(
                directQueryByVersion(version),
                setFieldForMatchingSpotlightPacks(SpotlightPackRecord.FIELD_CONTENT_PACK_ID, contentPackId),
                filterPacks(SpotlightPackRecord.FIELD_PACK_ID, Collections.singleton(spotlightPackId)));
    }

    @Override
    public void markIndexUpdateAsExecuted(final String bundleVersion, final String indexUpdateId) {
        // addToSet keeps the executed ids unique, so marking the same index update twice leaves
        // the array unchanged.
        this.jacksonDBCollection.update(
                queryByVersion(bundleVersion),
                DBUpdate.addToSet("executed_index_updates", indexUpdateId));
    }

    @Override
    public long countBundlesByVersion(String version) {
        // Counts every bundle with this exact version string. A result above 1 shows duplicate
        // versions, which readOneByVersion would otherwise hide.
        return this.jacksonDBCollection.find(queryByVersion(version)).count();
    }

    @Override
    public long countTotalBundles() {
        // Counts every document in the collection with an empty query, whether or not it is
        // enabled.
        return this.jacksonDBCollection.find().count();
    }
}
