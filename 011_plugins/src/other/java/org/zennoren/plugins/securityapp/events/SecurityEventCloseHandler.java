/*
 * Recomputes stored asset risk scores when a security event is created as closed or moves into the
 * closed or false-positive status. handleClose looks up the earliest creation date of the event's
 * assets and the ids of already closed events for those assets. It then asks
 * EventAssetRiskAggregator for each asset's maximum raw risk among the remaining events since that
 * date, scales it by the asset's vulnerability factor and writes all results in one bulk update.
 * The whole flow is skipped when the feature flag is off.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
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
    /**
     * Injected from the assets_enable_asset_risk_score_calculation setting; false turns
     * handleClose into a no-op.
     */
    private final boolean enabled;

    @Inject
    public SecurityEventCloseHandler(EventAssetRiskAggregator aggregator, DBAssetService dbAssetService, DBSecurityEventService dbSecurityEventService, @Named("assets_enable_asset_risk_score_calculation") boolean enabled) {
        this.aggregator = aggregator;
        this.dbAssetService = dbAssetService;
        this.dbSecurityEventService = dbSecurityEventService;
        this.enabled = enabled;
    }

    public void handleClose(SecurityEvent oldEvent, SecurityEvent newEvent, boolean isNew, SearchUser searchUser) {
        if (!enabled) {
            LOG.debug("Asset risk score calculation is disabled. Skipping close calculation.");
            return;
        }

        // oldEvent.status() is read even when isNew is true, so callers pass a non-null old event
        // in both cases.
        boolean isNewOrStatusChanged = !Objects.equals(oldEvent.status(), newEvent.status()) || isNew;

        boolean isClosedOrFP = Stream.of(SecurityEvent.Status.CLOSED, SecurityEvent.Status.FALSE_POSITIVE).anyMatch(s -> s.equals(newEvent.status()));

        if (isNewOrStatusChanged && isClosedOrFP) {
            // Step 1. Query asset database to find asset creation dates, get the earliest one.
            Set<String> assetIds = newEvent.event().associatedAssets();

            // Checked before aggregating because buildQuery rejects an empty asset list.
            if (assetIds.isEmpty()) {
                LOG.debug("No assets are associated with event, so there are no risk scores to update.");
                return;
            }

            Optional<DateTime> fromDate = dbAssetService.findEarliestAssetCreationDate(assetIds);

            if (fromDate.isEmpty()) {
                LOG.debug("No assets for ids [{}] were found in the database. There are no assets to update risk scores on.", String.join(", ", assetIds));
                return;
            }

            // Step 2. Query event database to find closed events for those assets.
            Set<String> closedEventIds = new HashSet<>(dbSecurityEventService.findClosedEventIdsForAssets(assetIds));
            LOG.debug("Executing aggregation including [{}] assets and [{}] events starting from [{}].", assetIds.size(), closedEventIds.size(), fromDate);
            // Step 3. Perform aggregation.
            Map<String, Optional<Double>> maxRiskScoreResults = aggregator.aggregate(searchUser, fromDate.get(), new ArrayList<>(closedEventIds), new ArrayList<>(assetIds));
            LOG.debug("Received [{}] results from the aggregation.", maxRiskScoreResults.size());
            // Step 4. Calculate new asset risk based on the max score multiplied by asset vulnerability.
            Map<String, Double> vulnerabilityFactors = dbAssetService.findAssetVulnerabilityFactors(assetIds);
            Set<DBAssetService.RiskAndMaxScoreUpdate> scores = assetIds.stream()
                    .map(id -> {
                        // An asset missing from the aggregation, or one with no numeric maximum,
                        // gets 0.0, and a missing vulnerability factor counts as 1.0. For example,
                        // a maximum of 40 with factor 1.5 stores risk 60 and max score 40. Because
                        // the aggregator returns an empty map on search errors, such a failure
                        // sets every asset's scores to zero.
                        final Double maxEventRiskScore = maxRiskScoreResults.getOrDefault(id, Optional.of(0.0)).orElse(0.0);
                            return new DBAssetService.RiskAndMaxScoreUpdate(id, maxEventRiskScore * vulnerabilityFactors.getOrDefault(id, 1.0), maxEventRiskScore);
                        }
                    ).collect(Collectors.toSet());

            // Step 5. Write new risk scores to database.
            dbAssetService.bulkSetRiskScores(scores);
        }
    }
}
