/*
 * Turns a batch of queued event risk scores into updated asset risk scores and persists only those
 * that changed. calculateSetScores keeps one score per asset and loads those assets from the
 * in-memory asset service. For each asset it derives a new risk score, a new highest score and a
 * normalized score, and drops updates that match the stored values within a 0.001 tolerance. It
 * bulk-writes the rest through the database asset service and then records history entries for the
 * written ids. The computation and the save have separate metric timers, and a meter counts the
 * skipped unchanged updates.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.vulnerability.EventRiskScore;
import org.zennoren.plugins.securityapp.asset.vulnerability.VarianceFactorCalculator;
import org.zennoren.plugins.securityapp.events.AssetRiskHistoryWriter;
import org.zennoren.plugins.securityapp.events.RiskScoreRounder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetEventRiskScoreCalculator {
    private static final Logger LOG = LoggerFactory.getLogger(AssetEventRiskScoreCalculator.class);

    private static final String TIMER_CALCULATION_TIME = "calculationTime";
    private static final String TIMER_SAVE_TIME_NAME = "saveTime";
    private static final String FILTERED_UPDATED_NAME = "filteredUnchangedUpdates";

    /**
     * Absolute tolerance for treating a recalculated score as unchanged: stored 12.0 and new
     * 12.0008 compare equal, while 12.0 and 12.002 do not.
     */
    private static final double COMPARISON_TOLERANCE = 0.001;

    private final DBAssetService dbAssetService;
    private final InMemoryAssetService inMemoryAssetService;
    private final AssetRiskHistoryWriter historyWriter;

    private final Timer calculationTime;
    private final Timer saveTimer;
    private final Meter filteredUnchangedUpdatesMeter;

    @Inject
    public AssetEventRiskScoreCalculator(DBAssetService dbAssetService, InMemoryAssetService inMemoryAssetService, AssetRiskHistoryWriter historyWriter, MetricRegistry metricRegistry) {
        this.dbAssetService = dbAssetService;
        this.inMemoryAssetService = inMemoryAssetService;
        this.historyWriter = historyWriter;

        this.calculationTime = metricRegistry.timer(MetricRegistry.name(getClass(), TIMER_CALCULATION_TIME));
        this.saveTimer = metricRegistry.timer(MetricRegistry.name(getClass(), TIMER_SAVE_TIME_NAME));
        this.filteredUnchangedUpdatesMeter = metricRegistry.meter(MetricRegistry.name(getClass(), FILTERED_UPDATED_NAME));
    }

    public void calculateSetScores(List<EventRiskScore> scoreBatch) {
        Collection<EventRiskScore> updates;
        Set<DBAssetService.RiskAndMaxScoreUpdate> calculatedScores;

        // This timer covers grouping, lookup and scoring only; saveTimer times the database write
        // further down.
        try (final Timer.Context ignored = calculationTime.time()) {

            // Group incoming scores batch by asset, keeping only the highest score per asset
            updates = scoreBatch.stream().collect(
                    Collectors.toMap(
                            EventRiskScore::assetId,
                            Function.identity(),
                            BinaryOperator.maxBy(Comparator.comparing(EventRiskScore::eventRiskScore))))
                    .values();

            // Fetch existing assets to update. There is no purpose in upserting entities that do not exist
            final Map<String, AssetDto> idToAssetMap = inMemoryAssetService.findAssetsByIds(
                            updates.stream().map(EventRiskScore::assetId).collect(Collectors.toSet()))
                    .stream().collect(Collectors.toMap(AssetDto::id, assetDto -> assetDto));

            // Also reached for an empty batch or when none of the ids are known; nothing is
            // written and no history is recorded.
            if(idToAssetMap.isEmpty()) {
                LOG.debug("No assets found in database for the supplied ids. No assets to update.");
                return;
            }

            // The new highest score per asset is the larger of the batch's top event score and the
            // stored highest. For example, incoming 7.5 over a stored 6.0 gives 7.5, and incoming
            // 4.0 keeps 6.0.
            final Map<String, Double> highestRiskScore = updates.stream().map(a -> {
                        AssetDto asset = idToAssetMap.get(a.assetId());
                        if (asset == null) {
                            // Ids the asset service did not return are dropped here and in the
                            // next map by the nonNull filter.
                            return null;
                        }
                        return new AbstractMap.SimpleEntry<>(asset.id(), Math.max(a.eventRiskScore(), asset.highestRiskScore()));
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

            // Evaluate the current batch, calculate scores and prepare for updating MongoDB
            final Map<String, Double> assetRiskScores = updates.stream().map(riskScore -> {
                        AssetDto asset = idToAssetMap.get(riskScore.assetId());
                        if (asset == null) {
                            return null;
                        } else {
                            return new AbstractMap.SimpleEntry<>(asset.id(), calculate(riskScore, asset));
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

            // Holds the event definition id of the score kept for each asset. Keys are already
            // unique because updates was grouped by asset id, so toMap cannot meet a duplicate
            // key. Each event definition id must be non-null, because toMap rejects null values.
            final Map<String, String> eventDefinitionIdsMap = updates.stream()
                    .map(a -> new AbstractMap.SimpleEntry<>(a.assetId(), a.eventDefinitionId()))
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

            // Iterates only over assets that were found, so each id has entries in assetRiskScores
            // and highestRiskScore. The normalized score is computed from the unrounded raw score,
            // while the two stored scores are rounded first.
            calculatedScores = idToAssetMap.keySet().stream()
                    .map(id -> {
                        Double rawScore =  assetRiskScores.get(id);
                        return new DBAssetService.RiskAndMaxScoreUpdate(id, RiskScoreRounder.round(rawScore), RiskScoreRounder.round(highestRiskScore.get(id)), NormalizedRiskScoreCalculator.calculate(rawScore), eventDefinitionIdsMap.get(id));
                    })
                    .filter(update -> {
                        AssetDto asset = idToAssetMap.get(update.id());
                        // An update is skipped only when all three scores match within tolerance
                        // and the asset already lists this event definition id. A definition id
                        // the asset lacks therefore forces a write even when the scores are
                        // identical.
                        if (asset != null
                            && equal(asset.highestRiskScore(), update.highestRiskScore())
                            && equal(asset.normalizedRiskScore(), update.normalizedRiskScore())
                            && equal(asset.riskScore(), update.riskScore())
                            && asset.riskEventDefinitionIds().contains(update.eventDefinitionId())) {
                            filteredUnchangedUpdatesMeter.mark();
                            return false;
                        }
                        return true;
                    })
                    .collect( Collectors.toSet());
        }

        // Runs after the calculation timer has closed; an empty set here means every found asset
        // was unchanged.
        if (!calculatedScores.isEmpty()) {
            LOG.debug("Setting risk scores for [{}] assets.", calculatedScores.size());

            try (final Timer.Context ignored = saveTimer.time()) {
                dbAssetService.bulkSetRiskScores(calculatedScores, true);
            }
            LOG.debug("Finished setting risk scores.");

            // Write history entries only after the batch has been entirely committed to MongoDB
            historyWriter.writeHistoryEntries(calculatedScores.stream().map(DBAssetService.RiskAndMaxScoreUpdate::id).collect(Collectors.toSet()), HistorySource.RISK_SCORE_SECURITY_EVENT_FIRED);
        } else {
            LOG.debug("No changes were made to asset risk scores.");
        }
    }

    /**
     * Calculates the risk score of a single asset from the highest known event score, the asset's vulnerability
     * factor and the variance of the event definitions associated with it.
     * @return - the updated value of a single asset risk score
     */
    private static double calculate(EventRiskScore riskScore, AssetDto asset) {
        // In case the current event set has not been updated, score will still be correctly calculated.
        Set<String> eventDefinitionIds = new HashSet<>(asset.riskEventDefinitionIds());
        // Copies the stored definition ids and adds the incoming one, so the variance factor
        // counts it whether or not it was stored before. A repeated id does not raise the count.
        eventDefinitionIds.add(riskScore.eventDefinitionId());
        // Example: event score 8, stored highest 6, vulnerability factor 0.5 and definitions {d1,
        // d2} give 8 * max(1, 0.5) * V(2) = 8 * V(2), where V is
        // VarianceFactorCalculator.calculate. A vulnerability factor below 1 never lowers the
        // score.
        return Math.max(riskScore.eventRiskScore(), asset.highestRiskScore())
                * Math.max(1, asset.vulnerabilityFactor()) * VarianceFactorCalculator.calculate(eventDefinitionIds.size());
    }

    /**
     * True when the two values differ by at most COMPARISON_TOLERANCE.
     */
    private static boolean equal(double a, double b) {
        return DoubleMath.fuzzyEquals(a, b, COMPARISON_TOLERANCE);
    }

}
