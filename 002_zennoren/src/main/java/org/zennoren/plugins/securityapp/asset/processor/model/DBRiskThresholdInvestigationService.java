/*
 * Stores asset-to-investigation links in the asset_investigations collection. A unique index on
 * asset_id allows at most one link per asset, across all event definitions, and the owner field
 * records which definition holds it. The read methods return maps keyed by asset id. save inserts
 * only and reports a conflicting stored link through DuplicateRiskThresholdInvestigationException.
 * delete removes a link only for a matching owner.
 */
package org.zennoren.plugins.securityapp.asset.processor.model;

import com.mongodb.MongoException;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

@Singleton
public class DBRiskThresholdInvestigationService {
    public static final String COLLECTION_NAME = "asset_investigations";

    private final MongoCollection<RiskThresholdInvestigation> collection;

    @Inject
    public DBRiskThresholdInvestigationService(final MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, RiskThresholdInvestigation.class);
        // Because asset_id is unique, the Collectors.toMap calls below never meet two entries with
        // the same key.
        this.collection.createIndex(Indexes.ascending("asset_id"), new IndexOptions().unique(true));
    }

    /**
     * Example: for assets {a1, a2}, where a1 is linked to inv7 under this owner and a2 is linked
     * under another owner, the result is {a1=inv7}. A null or empty asset set returns an empty map
     * without running a query.
     */
    public Map<String, String> getForOwnerAndAssets(final String ownerEventDefinitionId, final Set<String> assetIds) {
        // Returns the investigation links owned by the given event definition only.
        Objects.requireNonNull(ownerEventDefinitionId, "ownerEventDefinitionId");
        if (assetIds == null || assetIds.isEmpty()) {
            return Collections.emptyMap();
        }
        final Bson query = Filters.and(Filters.eq("owner_event_definition_id", ownerEventDefinitionId),
                Filters.in("asset_id", assetIds));

        try (final Stream<RiskThresholdInvestigation> cursor = MongoUtils.stream(collection.find(query))) {
            return cursor.collect(Collectors.toMap(
                    RiskThresholdInvestigation::assetId,
                    RiskThresholdInvestigation::investigationId));
        }
    }

    public Map<String, RiskThresholdInvestigation> getForAssets(final Set<String> assetIds) {
        // Returns the investigation link for each of the given assets, whatever its owner.
        if (assetIds == null || assetIds.isEmpty()) {
            return Collections.emptyMap();
        }
        final Bson query = Filters.in("asset_id", assetIds);

        // try-with-resources closes the cursor even when collecting throws.
        try (final Stream<RiskThresholdInvestigation> cursor = MongoUtils.stream(collection.find(query))) {
            return cursor.collect(Collectors.toMap(
                    RiskThresholdInvestigation::assetId,
                    investigation -> investigation));
        }
    }

    public void save(final RiskThresholdInvestigation thresholdInvestigation) {
        Objects.requireNonNull(thresholdInvestigation, "investigation");
        try {
            // Insert, never replace: an existing link for the asset makes this fail through the
            // unique index.
            collection.insertOne(thresholdInvestigation);
        } catch (MongoException e) {
            if (MongoUtils.isDuplicateKeyError(e)) {
                // An asset can be linked to only one investigation at a time, so a duplicate insert means
                // a link for that asset already exists. Report it instead of overwriting it.
                final Bson duplicateQuery = Filters.eq("asset_id", thresholdInvestigation.assetId());
                // This may find nothing if the conflicting link was deleted after the failed
                // insert. The original exception is then rethrown below, as is any error that is
                // not a duplicate key.
                final RiskThresholdInvestigation existing = collection.find(duplicateQuery).first();
                if (existing != null) {
                    throw new DuplicateRiskThresholdInvestigationException(existing, e);
                }
            }
            throw e;
        }
    }

    public void delete(final String ownerEventDefinitionId, final String assetId) {
        // Deletes only this owner's link, so links owned by another event definition are kept.
        Objects.requireNonNull(ownerEventDefinitionId, "ownerEventDefinitionId");
        // A null asset id is a no-op. A null owner still throws, because it is checked first.
        if (assetId == null) {
            return;
        }
        collection.deleteOne(Filters.and(
                Filters.eq("owner_event_definition_id", ownerEventDefinitionId),
                Filters.eq("asset_id", assetId)));
    }
}
