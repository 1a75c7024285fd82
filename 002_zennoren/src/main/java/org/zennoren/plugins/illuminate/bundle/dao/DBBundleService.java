/*
 * Stores bundle records in one MongoDB collection, reads them back, and flips their state flags
 * (enabled, cached, previous) along with the per-pack enabled flags inside the nested packs and
 * spotlight_packs arrays. Two typed views share the same collection: one maps stored documents to
 * BundleRecord, and the other maps the aggregation result of distinctPackFieldValues to
 * IntermediateFilterOptions. Most lookups go through queryByVersion. Pack-level updates pair a
 * "$[element]" update path with an array filter from filterPacks, so only the matching array
 * entries change. Each write is a separate call, so a sequence such as disableActiveBundle
 * followed by enableBundle is not atomic.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.ImmutableList;
import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.UnwindOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;
import org.zennoren.plugins.illuminate.rest.PackFilterOptions;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.empty;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.exists;
import static com.mongodb.client.model.Filters.not;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;
import static org.graylog2.database.utils.MongoUtils.idEq;
import static org.graylog2.database.utils.MongoUtils.stream;
import static org.graylog2.shared.utilities.StringUtils.f;

@Singleton
public class DBBundleService implements BundleService {
    private static final Logger LOG = LoggerFactory.getLogger(DBBundleService.class);

    /**
     * Both typed views below read this same collection name.
     */
    public static final String COLLECTION_NAME = "illuminate_bundle";

    /**
     * Formats an all-elements update path; for example, f(FORMAT_FIELD_ARRAY_FIELD, "packs",
     * "enabled") gives "packs.$[].enabled", which sets the field on every entry of the packs
     * array.
     */
    public static final String FORMAT_FIELD_ARRAY_FIELD = "%s.$[].%s";
    /**
     * The "element" identifier must match the one declared in filterPacks, or MongoDB rejects the
     * update. The trailing dot lets a field name be appended directly.
     */
    public static final String SPOTLIGHT_PACKS_ELEMENT = "spotlight_packs.$[element].";
    /**
     * Accumulator output names are built from these prefixes; "pack_" + "tags" gives "pack_tags",
     * which must equal the JsonProperty names in IntermediateFilterOptions.
     */
    static final String SPOTLIGHT_PREFIX = "spotlight_";
    static final String PROCESSING_PREFIX = "pack_";

    private final MongoCollection<BundleRecord> collection;
    /**
     * This view is used only to read the single grouped document produced in
     * distinctPackFieldValues.
     */
    private final MongoCollection<IntermediateFilterOptions> packFilterCollection;

    @Inject
    public DBBundleService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, BundleRecord.class);
        this.packFilterCollection = mongoCollections.collection(COLLECTION_NAME, IntermediateFilterOptions.class);
    }

    @Override
    public Optional<BundleRecord> readOne(final String bundleId) {
        // Matches the bundle_id field, whereas delete matches _id. first() yields null when no
        // document matches, which becomes an empty Optional.
        return Optional.ofNullable(this.collection.find(eq("bundle_id", bundleId)).first());
    }

    @Override
    public BundleRecord save(BundleRecord illuminateBundleStatusRecord) {
        this.collection.insertOne(illuminateBundleStatusRecord);
        return illuminateBundleStatusRecord;
    }

    @Override
    public long delete(final String bundleId) {
        // Returns 0 when no document has this _id.
        return this.collection.deleteOne(idEq(bundleId)).getDeletedCount();
    }

    @Override
    public void setCached(final String versionToCache) {
        var query = queryByVersion(versionToCache);
        var update = set("cached", true);
        // Only the first document with this version is flagged. An unknown version changes
        // nothing.
        this.collection.findOneAndUpdate(query, update);
    }

    @Override
    @MustBeClosed
    public Stream<BundleRecord> streamUnusedBundles() {
        // A bundle counts as unused only when it is disabled, not cached and not marked previous.
        // Callers must close the returned stream because it holds an open cursor.
        var findUnusedQuery = and(
                eq("enabled", false),
                not(queryCached()),
                not(queryPrevious())
        );
        return stream(this.collection.find(findUnusedQuery));
    }

    @Override
    @MustBeClosed
    public Stream<BundleRecord> streamAll() {
        return stream(this.collection.find());
    }

    @Override
    public List<Version> readAllVersions() {
        // The try block closes the cursor. Versions for which parse returns null are dropped, so
        // the list can be shorter than the document count.
        try (var possiblyUnparsableVersions = stream(collection.find())) {
            return possiblyUnparsableVersions
                    .map(BundleRecord::version)
                    .map(IlluminateVersionParser::parse)
                    .filter(Objects::nonNull).toList();
        }
    }

    @Override
    public Optional<BundleRecord> readOneByVersion(String version) {
        final var query = queryByVersion(version);

        return Optional.ofNullable(this.collection.find(query).first());
    }

    @Override
    public boolean versionExists(String version) {
        return this.collection.countDocuments(queryByVersion(version)) > 0;
    }

    @Override
    public Optional<BundleRecord> getActiveBundle() {
        // If several documents were enabled, whichever the cursor returns first is used.
        return Optional.ofNullable(this.collection.find(queryEnabled()).first());
    }

    @Override
    public Optional<BundleRecord> getCachedBundle() {
        return Optional.ofNullable(this.collection.find(queryCached()).first());
    }

    @Override
    public Optional<BundleRecord> getPreviousBundle() {
        return Optional.ofNullable(this.collection.find(queryPrevious()).first());
    }

    @Override
    public boolean hasActiveBundle() {
        return this.collection.countDocuments(queryEnabled()) > 0;
    }

    private Bson queryEnabled() {
        return eq("enabled", true);
    }

    private Bson queryCached() {
        return eq("cached", true);
    }

    private Bson queryPrevious() {
        return eq("previous", true);
    }

    /**
     * Guards the "$[]" update in disableActiveBundle, because MongoDB fails an all-elements update
     * when the array path is missing from the document.
     */
    private Bson querySpotlightPacksExist() {
        return exists("spotlight_packs");
    }

    @Override
    public void disableActiveBundle() {
        // This call must run before the next one. It finds the bundle by enabled=true, and once
        // the second call clears that flag, the first would match nothing and the spotlight packs
        // would stay enabled.
        collection.findOneAndUpdate(
                and(queryEnabled(), querySpotlightPacksExist()),
                set(f(FORMAT_FIELD_ARRAY_FIELD, "spotlight_packs", "enabled"), false));
        // Clears the bundle flag and the enabled flag of every processing pack in a single update.
        collection.findOneAndUpdate(
                queryEnabled(),
                combine(set("enabled", false),
                        set(f(FORMAT_FIELD_ARRAY_FIELD, "packs", "enabled"), false)));
    }


    @Override
    public void enableBundle(String version) {
        // Clears cached and previous so the enabled bundle stops matching those queries. Other
        // enabled bundles are left untouched.
        collection.findOneAndUpdate(queryByVersion(version),
                combine(set("enabled", true),
                        set("cached", false),
                        set("previous", false))
        );
    }

    @Override
    public void clearPreviousFlagOnAll() {
        // The empty filter matches every document in the collection.
        collection.updateMany(empty(), set("previous", false));
    }

    @Override
    public void markPrevious(String version) {
        this.collection.findOneAndUpdate(queryByVersion(version),
                set("previous", true)
        );
    }

    private Bson queryByVersion(String version) {
        return eq("version", version);
    }

    @Override
    public void markPacksAsEnabled(final String version, final Set<String> processingPackIds, final Set<String> spotlightPackIds) {
        // if packs with IDs are present in the Set, they are enabled
        if (!processingPackIds.isEmpty()) {
            // An empty set skips the write entirely. Otherwise the update sets enabled only on
            // packs whose pack_id is in the set.
            var query = queryByVersion(version);
            var updateFields = setFieldForMatchingPacks("enabled", true);
            var filter = filterPacks("pack_id", processingPackIds);
            this.collection.findOneAndUpdate(query, updateFields, filter);
        }

        if (!spotlightPackIds.isEmpty()) {
            var query = queryByVersion(version);
            var updateFields = setFieldForMatchingSpotlightPacks("enabled", true);
            var filter = filterPacks("pack_id", spotlightPackIds);
            this.collection.findOneAndUpdate(query, updateFields, filter);
        }
    }

    /**
     * Builds a path such as "packs.$[element].enabled", which only touches entries that pass the
     * array filter.
     */
    private Bson setFieldForMatchingPacks(final String fieldName, final Object object) {
        return Updates.set("packs.$[element]." + fieldName, object);
    }

    private Bson setFieldForMatchingSpotlightPacks(final String fieldName, final Object object) {
        return Updates.set(SPOTLIGHT_PACKS_ELEMENT + fieldName, object);
    }

    private <T> FindOneAndUpdateOptions filterPacks(final String fieldName, final Set<T> ids) {
        // Produces the array filter {"element.pack_id": {"$in": ids}}, which binds the "element"
        // placeholder used in the update paths.
        return new FindOneAndUpdateOptions().arrayFilters(ImmutableList.of(
                new BasicDBObject("element." + fieldName, new BasicDBObject("$in", ids))));
    }

    @Override
    public void markPacksAsDisabled(final String version, final Set<String> processingPackIds, final Set<String> spotlightPackIds) {
        if (!processingPackIds.isEmpty()) {
            var query = queryByVersion(version);
            var updateFields = setFieldForMatchingPacks("enabled", false);
            var filter = filterPacks("pack_id", processingPackIds);
            this.collection.findOneAndUpdate(query, updateFields, filter);
        }
        if (!spotlightPackIds.isEmpty()) {
            var query = queryByVersion(version);
            // Disabling a spotlight pack also sets its content_pack_id to null; processing packs
            // carry no such link.
            var updateFields = combine(Updates.set(SPOTLIGHT_PACKS_ELEMENT + "content_pack_id", null), Updates.set(SPOTLIGHT_PACKS_ELEMENT + "enabled", false));
            var filter = filterPacks("pack_id", spotlightPackIds);
            this.collection.findOneAndUpdate(query, updateFields, filter);
        }
    }

    @Override
    public void setContentPackIdForSpotlightPack(final String bundleVersion,
                                                 final String spotlightPackId,
                                                 final String contentPackId) {
        // Reuses the set-based array filter by wrapping the single id in a one-element set.
        this.collection.findOneAndUpdate(queryByVersion(bundleVersion),
                setFieldForMatchingSpotlightPacks("content_pack_id", contentPackId),
                filterPacks("pack_id", Collections.singleton(spotlightPackId))
        );
    }

    @Override
    public void markIndexUpdateAsExecuted(final String bundleVersion, final String indexUpdateId) {
        // addToSet stores an id only once, even when the same id is marked more than once, and
        // creates the array if it is absent.
        this.collection.findOneAndUpdate(queryByVersion(bundleVersion),
                Updates.addToSet("executed_index_updates", indexUpdateId)
        );
    }

    @Override
    public long countBundlesByVersion(String version) {
        return this.collection.countDocuments(queryByVersion(version));
    }

    @Override
    public long countTotalBundles() {
        return this.collection.countDocuments();
    }

    @Override
    public PackFilterOptions distinctPackFieldValues(List<String> fields) {
        // Requested fields outside these three are silently dropped. If none remain, the group
        // stage has no accumulators and all three result sets come back empty.
        var allowedDistinctFields = Set.of(ProcessingPackRecord.FIELD_CATEGORY, ProcessingPackRecord.FIELD_TAGS, ProcessingPackRecord.FIELD_INPUT_TYPES);
        // filter out invalid fields
        fields = fields.stream().filter(allowedDistinctFields::contains).toList();

        final BundleRecord activeBundle = getActiveBundle().orElse(null);
        final BundleRecord cachedBundle = getCachedBundle().orElse(null);

        // neither an active nor a cached bundle is available
        if (activeBundle == null && cachedBundle == null) {
            // Null sets mean that no bundle exists, which differs from the empty sets returned
            // further below.
            return new PackFilterOptions(null, null, null);
        }

        // Each field yields two accumulators; for example, "tags" gives pack_tags from $packs.tags
        // and spotlight_tags from $spotlight_packs.tags.
        final var accumulatedFields = fields.stream()
                .map(field -> List.of(
                        Accumulators.addToSet(PROCESSING_PREFIX + field, "$packs." + field),
                        Accumulators.addToSet(SPOTLIGHT_PREFIX + field, "$spotlight_packs." + field)
                ))
                .flatMap(Collection::stream)
                .toList();
        // retrieve processing and spotlight packs from cached or active bundle
        final Bson match = Aggregates.match(Filters.eq("bundle_id", Objects.requireNonNullElse(cachedBundle, activeBundle).bundleId()));
        final List<Bson> aggregationStages = new ArrayList<>();
        aggregationStages.add(match);

        // unwind both pack lists in case we have to unwind the list of tags and/or input types, the unwind calls
        // have to be stacked
        final UnwindOptions unwindOptions = new UnwindOptions().preserveNullAndEmptyArrays(true);
        // Unwinding both arrays produces one row per pair of entries. addToSet in the group stage
        // removes the resulting duplicates.
        aggregationStages.add(Aggregates.unwind("$packs", unwindOptions));
        aggregationStages.add(Aggregates.unwind("$spotlight_packs", unwindOptions));
        // tags and input types are lists of strings, they have to be unwound individually
        if (fields.contains(ProcessingPackRecord.FIELD_TAGS)) {
            aggregationStages.add(Aggregates.unwind("$packs." + ProcessingPackRecord.FIELD_TAGS, unwindOptions));
            aggregationStages.add(Aggregates.unwind("$spotlight_packs." + ProcessingPackRecord.FIELD_TAGS, unwindOptions));
        }
        if (fields.contains(ProcessingPackRecord.FIELD_INPUT_TYPES)) {
            aggregationStages.add(Aggregates.unwind("$packs." + ProcessingPackRecord.FIELD_INPUT_TYPES, unwindOptions));
            aggregationStages.add(Aggregates.unwind("$spotlight_packs." + ProcessingPackRecord.FIELD_INPUT_TYPES, unwindOptions));
        }

        // Grouping by null collapses every row into a single document, whose _id is null.
        aggregationStages.add(Aggregates.group(null, accumulatedFields));

        final IntermediateFilterOptions intermediateOptions = this.packFilterCollection.aggregate(aggregationStages).first();
        // Null here means the match stage found no document with that bundle_id.
        if (intermediateOptions == null) {
            return new PackFilterOptions(null, null, null);
        }
        // re-combine processing and spotlight values/lists but omit empty elements
        final Set<String> allCategories = new HashSet<>();
        if (fields.contains(ProcessingPackRecord.FIELD_CATEGORY)) {
            // Empty strings are dropped; the builder defaults category to "". The contains guard
            // matters because an accumulator that was never requested is absent, so its getter
            // returns null.
            allCategories.addAll(intermediateOptions.processingCategories().stream().filter(s -> !s.isEmpty()).toList());
            allCategories.addAll(intermediateOptions.spotlightCategories().stream().filter(s -> !s.isEmpty()).toList());
        }

        final Set<String> allTags = new HashSet<>();
        if (fields.contains(ProcessingPackRecord.FIELD_TAGS)) {
            allTags.addAll(intermediateOptions.processingTags().stream().filter(s -> !s.isEmpty()).toList());
            allTags.addAll(intermediateOptions.spotlightTags().stream().filter(s -> !s.isEmpty()).toList());
        }

        final Set<String> allInputTypes = new HashSet<>();
        if (fields.contains(ProcessingPackRecord.FIELD_INPUT_TYPES)) {
            allInputTypes.addAll(intermediateOptions.processingInputTypes().stream().filter(s -> !s.isEmpty()).toList());
            allInputTypes.addAll(intermediateOptions.spotlightInputTypes().stream().filter(s -> !s.isEmpty()).toList());
        }

        // Fields that were not requested come back as empty sets, not null.
        return new PackFilterOptions(allCategories, allTags, allInputTypes);
    }

    @Override
    public Map<String, List<String>> getEnabledPacksByType() {
        // The two keys hold titles from the processing packs array and the spotlight packs array
        // respectively.
        return Map.of(
                "illuminate_packs", getEnabledPackTitles("packs"),
                "spotlight_packs", getEnabledPackTitles("spotlight_packs")
        );
    }

    private List<String> getEnabledPackTitles(String field) {
        // The first match keeps enabled bundles with at least one enabled entry. The pipeline then
        // unwinds the array, keeps only enabled entries and projects their titles, so titles from
        // every enabled bundle are included.
        var pipeline = List.of(
                Aggregates.match(
                        Filters.and(
                                Filters.eq("enabled", true),
                                Filters.elemMatch(field,
                                        Filters.eq(ProcessingPackRecord.FIELD_ENABLED, true))
                        )
                ),
                Aggregates.unwind("$" + field),
                Aggregates.match(Filters.eq(field + "." + ProcessingPackRecord.FIELD_ENABLED, true)),
                Aggregates.project(new Document(ProcessingPackRecord.FIELD_TITLE, "$" + field + "." + ProcessingPackRecord.FIELD_TITLE))
        );
        // The try block closes the cursor; entries without a title are skipped.
        try (var documents = stream(this.collection.aggregate(pipeline, Document.class))) {
            return documents
                    .map(document -> document.getString(ProcessingPackRecord.FIELD_TITLE))
                    .filter(Objects::nonNull)
                    .toList();
        }
    }
}
