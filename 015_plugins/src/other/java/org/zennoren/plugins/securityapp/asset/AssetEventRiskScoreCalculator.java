/*
 * Turns a batch of event risk scores into stored risk scores for assets. It keeps the highest
 * score per asset and looks the assets up in the in-memory asset service. Each score is combined
 * with the asset's stored highest score and vulnerability factor, both results are rounded, and
 * all are written to the database in one bulk call. Two metrics timers measure the calculation and
 * the save separately.
 */
package org.zennoren.plugins.securityapp.asset;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import jakarta.inject.Inject;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.vulnerability.EventRiskScore;
import org.zennoren.plugins.securityapp.events.RiskScoreRounder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetEventRiskScoreCalculator {
    private static final Logger LOG = LoggerFactory.getLogger(AssetEventRiskScoreCalculator.class);

    private static final String TIMER_CALCULATION_TIME = "calculationTime";
    private static final String TIMER_SAVE_TIME = "saveTime";

    private final DBAssetService dbAssetService;
    private final InMemoryAssetService inMemoryAssetService;
    private final Timer calculationTime;
    private final Timer saveTimer;

    @Inject
    public AssetEventRiskScoreCalculator(DBAssetService dbAssetService,
                                         InMemoryAssetService inMemoryAssetService,
                                         MetricRegistry metricRegistry) {
        this.dbAssetService = dbAssetService;
        this.inMemoryAssetService = inMemoryAssetService;
        // MetricRegistry.timer returns the existing timer for a name, so separate instances share
        // these two timers.
        this.calculationTime = metricRegistry.timer(MetricRegistry.name(getClass(), TIMER_CALCULATION_TIME));
        this.saveTimer = metricRegistry.timer(MetricRegistry.name(getClass(), TIMER_SAVE_TIME));
    }

    public void calculateSetScores(List<EventRiskScore> scoreBatch) {
        final Set<DBAssetService.RiskAndMaxScoreUpdate> updates;
        // The calculation timer stops when this block exits, including on the early return, so it
        // never covers the database write.
        try (final Timer.Context ignored = calculationTime.time()) {
            // Collapses the batch to one entry per asset id, keeping the highest score; scores 4.0
            // and 7.5 for one asset leave only 7.5, and on a tie maxBy keeps the earlier entry.
            final Collection<EventRiskScore> assetsWithMaxScoresFromBatch = scoreBatch.stream()
                    .collect(Collectors.toMap(EventRiskScore::assetId, Function.identity(), BinaryOperator.maxBy(Comparator.comparing(EventRiskScore::eventRiskScore))))
                    .values();

            // Ids without a matching asset are absent from this map; toMap throws
            // IllegalStateException if the lookup returns two assets with the same id.
            final Map<String, AssetDto> idToAssetMap = inMemoryAssetService.findAssetsByIds(assetsWithMaxScoresFromBatch.stream()
                            .map(EventRiskScore::assetId)
                            .collect(Collectors.toSet())).stream()
                    .collect(Collectors.toMap(AssetDto::id, assetDto -> assetDto));

            // When no asset was found, nothing is written and no save time is recorded.
            if (idToAssetMap.isEmpty()) {
                LOG.debug("No assets found in database for the supplied ids. No assets to update.");
                return;
            }

            // The new highest score is the larger of the batch maximum and the stored highest: 7.5
            // from the batch against a stored 6.0 gives 7.5, while a stored 9.0 would stay.
            Map<String, Double> highestRiskScore = assetsWithMaxScoresFromBatch.stream()
                    .map(a -> {
                        final AssetDto asset = idToAssetMap.get(a.assetId());
                        if (asset == null) {
                            return null;
                        }
                        return new AbstractMap.SimpleEntry<>(
                                asset.id(),
                                // highest event risk score observed for this asset
                                Math.max(a.eventRiskScore(), asset.highestRiskScore())
                        );
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

            // Scales that highest score by the vulnerability factor, floored at 1.0 so a factor
            // below one never lowers it: 7.5 with factor 1.2 gives 9.0, and with factor 0.5 it
            // stays 7.5.
            Map<String, Double> assetRiskScores = assetsWithMaxScoresFromBatch.stream()
                    .map(a -> {
                        final AssetDto asset = idToAssetMap.get(a.assetId());
                        if (asset == null) {
                            return null;
                        }
                        return new AbstractMap.SimpleEntry<>(
                                asset.id(),
                                // risk score is a maximum event risk score observed for this asset
                                Math.max(a.eventRiskScore(), asset.highestRiskScore())
                                        // multiplied by asset's vulnerability factor
                                        * Math.max(1.0d, asset.vulnerabilityFactor())
                        );
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

            // Builds one update per found asset, with both values passed through RiskScoreRounder.
            updates = idToAssetMap.keySet().stream()
                    .map(id -> new DBAssetService.RiskAndMaxScoreUpdate(
                            id, RiskScoreRounder.round(assetRiskScores.get(id)), RiskScoreRounder.round(highestRiskScore.get(id)))
                    )
                    .collect(Collectors.toSet());
        }

        if (LOG.isTraceEnabled()) {
            for (DBAssetService.RiskAndMaxScoreUpdate update : updates) {
                LOG.trace("Risk score set for asset [{}]: risk score [{}] highest event risk score [{}]", update.id(), update.riskScore(), update.highestRiskScore());
            }
        }

        LOG.debug("Setting risk scores for [{}] assets.", updates.size());
        // Only the bulk write is timed here; an exception from it propagates to the caller.
        try (final Timer.Context ignored = saveTimer.time()) {
            dbAssetService.bulkSetRiskScores(updates);
        }
        LOG.debug("Finished setting risk scores.");
    }
}
