/*
 * Finds the assets that have a non-null raw risk score but no normalized score field, and sets the
 * normalized score from NormalizedRiskScoreCalculator. Assets that already have a normalized score
 * are skipped, so a rerun changes nothing.
 */
package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.NormalizedRiskScoreCalculator;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;

/**
 * Assets scored before the normalized risk score existed get it computed from their raw score.
 */
public class V20240823150000_SetNormalizedAssetRiskScore extends Migration {
    private final MongoCollection<Document> assets;

    @Inject
    public V20240823150000_SetNormalizedAssetRiskScore(MongoConnection mongoConnection) {
        this.assets = mongoConnection.getMongoDatabase().getCollection(AssetDto.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-08-23T15:00:00Z");
    }

    @Override
    public void upgrade() {
        // In MongoDB, not-equal to null also excludes documents without the field. The matches are
        // read into a list first because each update changes what the query selects.
        final List<Document> unscored = assets.find(Filters.and(
                        Filters.ne(AssetDto.FIELD_RISK_SCORE, null),
                        Filters.exists(AssetDto.FIELD_NORMALIZED_RISK_SCORE, false)))
                .into(new ArrayList<>());
        for (Document asset : unscored) {
            // The value is cast through Number, so a score stored as an integer, long or double
            // converts alike; any other stored type throws and stops the migration.
            final double rawScore = ((Number) asset.get(AssetDto.FIELD_RISK_SCORE)).doubleValue();
            assets.updateOne(Filters.eq("_id", asset.get("_id")),
                    Updates.set(AssetDto.FIELD_NORMALIZED_RISK_SCORE, NormalizedRiskScoreCalculator.calculate(rawScore)));
        }
    }
}
