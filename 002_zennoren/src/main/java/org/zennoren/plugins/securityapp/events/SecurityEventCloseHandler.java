/*
 * Recomputes and stores the risk scores of a security event's assets when that event is closed.
 * handleClose stops early if the feature flag is off, the event has no assets, none of the assets
 * is found in the database, or the event type is asset-v1. Otherwise it passes the closed-event
 * IDs for those assets and the earliest asset creation date to the aggregator. It then scales each
 * asset's aggregated score by its vulnerability factor and a variance factor from the event
 * definition count. The scores are written in bulk before history entries are recorded and
 * RiskScoresDecreased is posted on the event bus.
 */
package org.zennoren.plugins.securityapp.events;

import com.google.common.eventbus.EventBus;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.asset.NormalizedRiskScoreCalculator;
import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.vulnerability.VarianceFactorCalculator;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityEventCloseHandler {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityEventCloseHandler.class);

    private final EventAssetRiskAggregator aggregator;
    private final DBAssetService dbAssetService;
    private final DBSecurityEventService dbSecurityEventService;
    private final AssetRiskHistoryWriter historyWriter;
    private final EventBus eventBus;
    /**
     * Bound from the named setting assets_enable_asset_risk_score_calculation; when false,
     * handleClose returns at once.
     */
    private final boolean enabled;

    @Inject
    public SecurityEventCloseHandler(EventAssetRiskAggregator aggregator,
                                     DBAssetService dbAssetService,
                                     DBSecurityEventService dbSecurityEventService,
                                     AssetRiskHistoryWriter historyWriter,
                                     EventBus eventBus,
                                     @Named("assets_enable_asset_risk_score_calculation") boolean enabled) {
        this.aggregator = aggregator;
        this.dbAssetService = dbAssetService;
        this.dbSecurityEventService = dbSecurityEventService;
        this.historyWriter = historyWriter;
        this.eventBus = eventBus;
        this.enabled = enabled;
    }

    public void handleClose(SecurityEvent event, SearchUser searchUser) {
        if (!enabled) {
            LOG.debug("Asset risk score calculation is disabled. Skipping close calculation.");
            return;
        }

        final Set<String> assetIds = event.event().associatedAssets();
        if (assetIds.isEmpty()) {
            LOG.debug("No assets are associated with event, so there are no risk scores to update.");
            return;
        }

        // Limit the aggregation to assets and events only after the earliest asset was created.
        final Optional<DateTime> fromDate = dbAssetService.findEarliestAssetCreationDate(assetIds);
        // An empty result means none of the IDs matched a stored asset, so there is no start date
        // for the aggregation.
        if (fromDate.isEmpty()) {
            LOG.debug("No assets for ids [{}] were found in the database. There are no assets to update risk scores on.",
                    String.join(", ", assetIds));
            return;
        }

        // This type string matches NON_RISK_CONTRIBUTING_EVENT_TYPES in RiskScoreEventModifier.
        if ("asset-v1".equals(event.event().eventDefinitionType())) {
            LOG.debug("{} events do not affect asset risk score. Skipping close calculation.",
                    "asset-v1");
            return;
        }

        // The set removes duplicate IDs, and both ID sets are copied into lists for the
        // aggregator.
        final Set<String> closedEventIds = new HashSet<>(dbSecurityEventService.findClosedEventIdsForAssets(assetIds));
        LOG.debug("Executing aggregation including [{}] assets and [{}] events starting from [{}].",
                assetIds.size(), closedEventIds.size(), fromDate);

        final Map<String, EventAssetRiskAggregator.AggregationResult> aggregationResults = aggregator.aggregate(
                searchUser,
                fromDate.get(),
                new ArrayList<>(closedEventIds),
                new ArrayList<>(assetIds));
        LOG.debug("Received [{}] results from the aggregation.", aggregationResults.size());

        // Retrieve any asset vulnerability factors for the assets and adjust the score accordingly.
        final Map<String, Double> vulnerabilityFactors = dbAssetService.findAssetVulnerabilityFactors(assetIds);

        final Set<DBAssetService.RiskAndMaxScoreUpdate> scores = assetIds.stream()
                .map(id -> {
                    // Assets missing from the aggregation start from a 0.0 score and a zero
                    // definition count, so they still appear in the updates.
                    final EventAssetRiskAggregator.AggregationResult results = aggregationResults.getOrDefault(id, new EventAssetRiskAggregator.AggregationResult(0.0, 0L));
                    final double rawScore = calculateRiskScore(id, results, vulnerabilityFactors);
                    // Each update carries the adjusted raw score, the unadjusted aggregated score,
                    // the normalized form of the raw score and the closed event's definition ID.
                    return new DBAssetService.RiskAndMaxScoreUpdate(
                            id,
                            rawScore,
                            results.riskScore(),
                            NormalizedRiskScoreCalculator.calculate(rawScore),
                            event.event().eventDefinitionId()
                    );
                })
                .collect(Collectors.toSet());

        // The history entries and the event-bus notice follow the bulk write and cover the same
        // assets.
        dbAssetService.bulkSetRiskScores(scores, false);
        historyWriter.writeHistoryEntries(
                scores.stream().map(DBAssetService.RiskAndMaxScoreUpdate::id).collect(Collectors.toSet()),
                HistorySource.RISK_SCORE_SECURITY_EVENT_CLOSED
        );
        eventBus.post(new DBAssetService.RiskScoresDecreased(scores));
    }

    /**
     * Example: an aggregated score of 40.0 with a vulnerability factor of 1.5 gives 60.0 times the
     * variance factor for the definition count. Assets without a stored vulnerability factor use
     * 1.0.
     */
    private static double calculateRiskScore(String id, EventAssetRiskAggregator.AggregationResult results, Map<String, Double> vulnerabilityFactors) {
        return results.riskScore()
                * vulnerabilityFactors.getOrDefault(id, 1.0D)
                * VarianceFactorCalculator.calculate(results.eventDefinitionCount().intValue());
    }
}
