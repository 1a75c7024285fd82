/*
 * Turns a batch of per-asset event risk scores into stored asset risk scores. The batch is first
 * cut down to the highest score per asset id. The matching assets are then looked up through the
 * in-memory asset service, and a new highest score and a new risk score are computed for each
 * asset. Updates that would leave both values unchanged within a small tolerance are dropped, and
 * the rest are written in one bulk call to the DB asset service. After the write, a
 * BulkInvalidateAssets event with the changed ids is posted on the cluster event bus, and timers
 * record the calculation and save phases separately.
 */
package org.zennoren.plugins.securityapp.asset;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.math.DoubleMath;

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

import org.zennoren.plugins.securityapp.asset.events.BulkInvalidateAssets;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.vulnerability.EventRiskScore;
import org.zennoren.plugins.securityapp.events.RiskScoreRounder;
import org.graylog2.events.ClusterEventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.codahale.metrics.MetricRegistry.name;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

public class AssetEventRiskScoreCalculator {
    private static final Logger LOG = LoggerFactory.getLogger(AssetEventRiskScoreCalculator.class);

    private static final String TIMER_CALCULATION_TIME = "calculationTime";
    private static final String TIMER_SAVE_TIME_NAME = "saveTime";
    private static final String FILTERED_UPDATED_NAME = "filteredUnchangedUpdates";
    /**
     * Two scores whose difference is at most 0.001 count as equal, so a stored 12.0 and a newly
     * computed 12.0004 produce no update.
     */
    private static final double COMPARISON_TOLERANCE = 0.001d;

    private final DBAssetService dbAssetService;
    private final InMemoryAssetService inMemoryAssetService;
    private final Timer calculationTime;
    private final Timer saveTimer;
    private final Meter filteredUnchangedUpdatesMeter;
    private final ClusterEventBus eventBus;

    @Inject
    public AssetEventRiskScoreCalculator(DBAssetService dbAssetService,
                                         InMemoryAssetService inMemoryAssetService, MetricRegistry metricRegistry,
                                         ClusterEventBus eventBus) {
        this.dbAssetService = dbAssetService;
        this.inMemoryAssetService = inMemoryAssetService;
        // Metric names combine the runtime class name with a suffix, and MetricRegistry.timer
        // returns the existing timer when that name is already registered.
        this.calculationTime = metricRegistry.timer(name(this.getClass(), TIMER_CALCULATION_TIME));
        this.saveTimer = metricRegistry.timer(name(this.getClass(), TIMER_SAVE_TIME_NAME));
        this.filteredUnchangedUpdatesMeter = metricRegistry.meter(name(this.getClass(), FILTERED_UPDATED_NAME));
        this.eventBus = eventBus;
    }

    /**
     * Entries are reduced to one per asset id, keeping the larger eventRiskScore when ids repeat,
     * so a batch holding scores 3 and 7 for one asset uses 7. Ids that match no asset are ignored,
     * and the method returns without writing when none match.
     */
    public void calculateSetScores(List<EventRiskScore> scoreBatch) {
        Set<DBAssetService.RiskAndMaxScoreUpdate> updates;
        // The calculation timer covers only the computation. Its context still closes on the early
        // return below, and that return is also the only path that leaves updates unassigned.
        try (Timer.Context ignored = calculationTime.time()) {
            // A single batch might include multiple scores for the same asset. Filter so we can do a one-to-one lookup of asset to calculated
            // event risk score for that asset.
            final Collection<EventRiskScore> assetsWithMaxScoresFromBatch = scoreBatch.stream()
                    .collect(toMap(EventRiskScore::assetId,
                            Function.identity(),
                            BinaryOperator.maxBy(Comparator.comparing(EventRiskScore::eventRiskScore))))
                    .values();

            // Grab the assets we're interested in.
            final Map<String, AssetDto> idToAssetMap = inMemoryAssetService.findAssetsByIds(assetsWithMaxScoresFromBatch.stream()
                            .map(EventRiskScore::assetId)
                            .collect(toSet())).stream()
                    .collect(Collectors.toMap(AssetDto::id, assetDto -> assetDto));

            // Collectors.toMap above throws IllegalStateException if the lookup returns two assets
            // with the same id.
            if (idToAssetMap.isEmpty()) {
                LOG.debug("No assets found in database for the supplied ids. No assets to update.");
                return;
            }

            // Update the highest risk score when the new event risk score from the batch is higher than the
            // existing highest risk score
            final Map<String, Double> highestRiskScore = assetsWithMaxScoresFromBatch.stream()
                    .map(a -> {
                        final AssetDto asset = idToAssetMap.get(a.assetId());
                        // Scores for assets not returned by the lookup are dropped here rather
                        // than reaching toMap.
                        if (asset == null) {
                            return null;
                        }
                        // The highest score never drops. A batch score of 5 against a stored
                        // highest of 8 keeps 8, and a batch score of 9 raises it to 9.
                        return new AbstractMap.SimpleEntry<>(asset.id(), Math.max(a.eventRiskScore(), asset.highestRiskScore()));
                    })
                    .filter(Objects::nonNull)
                    .collect(toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

            // The new risk score is the higher of the event risk score from the batch and the already existing
            // highest risk score, multiplied by the asset's vulnerability factor (at least 1).
            final Map<String, Double> assetRiskScores = assetsWithMaxScoresFromBatch.stream()
                    .map(a -> {
                        final AssetDto asset = idToAssetMap.get(a.assetId());
                        if (asset == null) {
                            return null;
                        }
                        // With a batch score of 5, a stored highest of 8 and a factor of 1.5, the
                        // risk score is 12. A factor of 0.5 is raised to 1, which gives 8.
                        return new AbstractMap.SimpleEntry<>(asset.id(), Math.max(a.eventRiskScore(), asset.highestRiskScore()) * Math.max(1.0, asset.vulnerabilityFactor()));
                    })
                    .filter(Objects::nonNull)
                    .collect(toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

            // Both values are passed through RiskScoreRounder before the change check, so the
            // check compares the values that would actually be written.
            updates = idToAssetMap.keySet().stream()
                    .map(id -> new DBAssetService.RiskAndMaxScoreUpdate(id, RiskScoreRounder.round(assetRiskScores.get(id)), RiskScoreRounder.round(highestRiskScore.get(id))))
                    // Only perform an update if there is an actual change happening somewhere.
                    .filter(update -> {
                        final AssetDto asset = idToAssetMap.get(update.id());
                        // An update is skipped only when both the highest score and the risk score
                        // match the asset's current values within tolerance. Each skip marks the
                        // filtered meter.
                        if (asset != null && equal(asset.highestRiskScore(), update.highestRiskScore())
                                && equal(asset.riskScore(), update.riskScore())) {
                            filteredUnchangedUpdatesMeter.mark();
                            return false;
                        } else {
                            return true;
                        }
                    })
                    .collect(Collectors.toSet());
        }

        if (!updates.isEmpty()) {
            LOG.debug("Setting risk scores for [{}] assets.", updates.size());

            // The save timer measures only the bulk database write.
            try (Timer.Context ignored = saveTimer.time()) {
                dbAssetService.bulkSetRiskScores(updates);
            }
            LOG.debug("Finished setting risk scores.");
            // The event is posted only after bulkSetRiskScores returns, so nothing is posted if
            // the write throws. It carries just the ids that were written.
            eventBus.post(new BulkInvalidateAssets(updates.stream().map(DBAssetService.RiskAndMaxScoreUpdate::id).collect(Collectors.toSet())));
        } else {
            LOG.debug("No changes were made to asset risk scores.");
        }
    }

    private static boolean equal(double a, double b) {
        // Guava's fuzzyEquals returns true when |a - b| <= 0.001.
        return DoubleMath.fuzzyEquals(a, b, COMPARISON_TOLERANCE);
    }
}
