/*
 * Recomputes asset risk scores whenever a security event ends up closed or marked a false
 * positive. handleClose first filters on the status transition, then takes the event's associated
 * asset ids. It uses the earliest creation date among those assets as the start of the aggregation
 * window and collects the closed event ids for the same assets. The aggregator turns these into a
 * maximum event risk score per asset, and the handler writes a risk and max-risk pair for each
 * asset in one bulk update.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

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

    @Inject
    public SecurityEventCloseHandler(final EventAssetRiskAggregator aggregator,
                                    final DBAssetService dbAssetService,
                                    final DBSecurityEventService dbSecurityEventService) {
        this.aggregator = aggregator;
        this.dbAssetService = dbAssetService;
        this.dbSecurityEventService = dbSecurityEventService;
    }

    public void handleClose(SecurityEvent oldEvent,
                            SecurityEvent newEvent,
                            boolean isNew,
                            SearchUser searchUser) {
        // True when the status differs from the previous version, or when the event record was
        // just created, because a created record has no real previous status to compare against.
        final boolean isNewOrStatusChanged = !Objects.equals(oldEvent.status(), newEvent.status()) || isNew;
        final boolean isStatusCloseOrFalsePositive = Stream.of(SecurityEvent.Status.CLOSED, SecurityEvent.Status.FALSE_POSITIVE)
                .anyMatch(s -> s.equals(newEvent.status()));

        // Both conditions must hold: INVESTIGATING to CLOSED proceeds, while CLOSED to CLOSED on
        // an existing record returns, and a change to INVESTIGATING returns.
        if (!(isNewOrStatusChanged && isStatusCloseOrFalsePositive)) {
            return;
        }

        final Set<String> assetIds = newEvent.event().associatedAssets();

        if (assetIds.isEmpty()) {
            LOG.debug("No assets are associated with event, so there are no risk scores to update.");
            return;
        }

        // Find the EARLIEST asset creation date, in order to use that as the "from" for the risk score aggregation
        final Optional<DateTime> fromDate = dbAssetService.findEarliestAssetCreationDate(assetIds);

        // Make sure we actually have assets in the database, otherwise there's no risk score to update (or, said another way, nothing to re-compute)
        if (fromDate.isEmpty()) {
            LOG.debug("No assets for ids [{}] were found in the database. There are no assets to update risk scores on.", String.join(", ", assetIds));
            return;
        }

        // Copied into a HashSet so that duplicate ids are dropped before being passed on as a
        // list.
        final Set<String> closedEventIds = new HashSet<>(dbSecurityEventService.findClosedEventIdsForAssets(assetIds));

        final Map<String, Optional<Double>> maxRiskScoreResults = aggregator.aggregate(searchUser, fromDate.get(), new ArrayList<>(closedEventIds), new ArrayList<>(assetIds));
        final Map<String, Double> vulnerabilityFactors = dbAssetService.findAssetVulnerabilityFactors(assetIds);

        // Update all risk score and max risk score values for the target assets ONLY (leaving all other asset risk score untouched!)
        final Set<DBAssetService.RiskAndMaxScoreUpdate> scores = assetIds.stream()
                .map(id -> {
                    // An asset absent from the aggregation result, or present with an empty
                    // Optional, counts as a maximum score of 0.0.
                    final Double maxEventRiskScore = maxRiskScoreResults.getOrDefault(id, Optional.of(0.0)).orElse(0.0);
                    // Risk score is the maximum event score scaled by the asset's vulnerability
                    // factor, with 1.0 when no factor is stored: a max of 8.0 with factor 0.5
                    // gives a risk of 4.0 and a stored max of 8.0.
                    return new DBAssetService.RiskAndMaxScoreUpdate(id, maxEventRiskScore * vulnerabilityFactors.getOrDefault(id, 1.0), maxEventRiskScore);
                })
                .collect(Collectors.toSet());
        dbAssetService.bulkSetRiskScores(scores);
    }
}
