/*
 * Computes a raw risk score for each processed event and stores it on the event as a score. For
 * aggregation queries the work happens in two steps: additionalSearchTypes adds two pivots to the
 * event query, and eventModifierData wraps their results in a ModifierState under
 * EVENT_MODIFIER_KEY. accept later reads that state back from the event context. Aggregation and
 * sigma events score as severity factor × definition priority × asset factor, and anomaly events
 * score as confidence × grade × 100. Every score is rounded to one decimal, and no score is set
 * when the security license check fails.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;
import org.zennoren.events.processor.aggregation.EventQuerySearchTypeSupplier;
import org.zennoren.events.processor.modifier.EventModifier;
import org.zennoren.events.processor.modifier.EventModifierException;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.securityapp.asset.InMemoryAssetService;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.searchtypes.pivot.BucketSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.Values;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Average;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;
import org.graylog2.plugin.Message;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RiskScoreEventModifier implements EventModifier, EventQuerySearchTypeSupplier {

    private static final Logger LOG = LoggerFactory.getLogger(RiskScoreEventModifier.class);
    public static final String RAW_RISK_SCORE_FIELD = "raw_risk";
    private final static int LOW_SEVERITY_LEVEL = 2;
    public static final String EVENT_MODIFIER_KEY = "risk-modifier";
    /**
     * This id names both the pivot and its series, and eventModifierData uses it to look up the
     * pivot result; SEVERITY_AGGREGATION_ID is used the same way.
     */
    public static final String ASSET_AGGREGATION_ID = "risk-score-assets";
    public static final String SEVERITY_AGGREGATION_ID = "alert-severity";
    private final InMemoryAssetService inMemoryAssetService;
    private final LicenseManager licenseManager;

    @Inject
    public RiskScoreEventModifier(InMemoryAssetService inMemoryAssetService, LicenseManager licenseManager) {
        this.inMemoryAssetService = inMemoryAssetService;
        this.licenseManager = licenseManager;
    }

    @NotNull
    @Override
    public Set<SearchType> additionalSearchTypes(EventDefinition eventDefinition) {
        // The first pivot buckets every associated_assets value, with a limit of Integer.MAX_VALUE
        // so no asset is cut from the rows. The second pivot has no row groups, so it yields a
        // single row holding the average alert_severity_level over the matched messages.
        return Set.of(Pivot.builder()
                        .id(ASSET_AGGREGATION_ID)
                        .rowGroups(Values.builder()
                                .field("associated_assets")
                                .limit(Integer.MAX_VALUE)
                                .build())
                        .series(Count.builder()
                                .id(ASSET_AGGREGATION_ID)
                                .field("associated_assets").build())
                        .rollup(false)
                        .build(),
                Pivot.builder()
            .id(SEVERITY_AGGREGATION_ID)
            .series(Average.builder().id(SEVERITY_AGGREGATION_ID).field("alert_severity_level").build())
            .rollup(false).build());
    }

    @Nonnull
    @Override
    public Map<String, Object> eventModifierData(Map<String, SearchType.Result> results) {
        // A missing result gives null here and is stored as such in ModifierState. extractAssets
        // then returns an empty set, and extractLogSeverity falls back to 2.
        var assetResult = (PivotResult) results.get(ASSET_AGGREGATION_ID);
        var severityResult = (PivotResult) results.get(SEVERITY_AGGREGATION_ID);
        var modifierState = new ModifierState(assetResult, severityResult);
        return Map.of(
                EVENT_MODIFIER_KEY, modifierState
        );
    }

    @Override
    public void accept(EventWithContext event, EventDefinition eventDefinition) throws EventModifierException {
        // The license is checked on every call, so an expired license stops scoring immediately,
        // even for events already queued.
        if (!licenseManager.hasValidLicense(URI.create("/license/security"))) {
            // Security app plugin has expired or invalid license.
            // Risk score is therefore not calculated.
            return;
        }
        var modifiedEvent = event.event();
        var dto = modifiedEvent.toDto();
        try {
            // Conditionally calculate the risk score for different event definition types
            switch (dto.eventDefinitionType()) {
                case "aggregation-v1":
                case "sigma-v1":
                    // For sigma-v1 this stays false, so sigma events always take the
                    // message-context branch below.
                    boolean isAggregationQuery = false;
                    if (dto.eventDefinitionType().equals("aggregation-v1")) {
                        // An aggregation definition with no series only filters single messages,
                        // so it is scored from the message context rather than from the pivots.
                        isAggregationQuery = !((AggregationEventProcessorConfig) eventDefinition.config()).series().isEmpty();
                    }
                    double logSeverityFactor = 1.0;
                    Set<String> associatedAssets = Set.of();
                    final Optional<ModifierState> modifierState = Optional.ofNullable(
                            (ModifierState) event.eventModifierState().get(EVENT_MODIFIER_KEY));
                    // An aggregation event without modifier state also falls through to the
                    // message branch. With no message either, the factors stay at 1.0 and no
                    // assets.
                    if (isAggregationQuery && modifierState.isPresent()) {
                        final var state = modifierState.get();
                        associatedAssets = extractAssets(state.assetResult);
                        logSeverityFactor = extractLogSeverity(state.severityResult);
                    } else if (event.messageContext().isPresent()) {
                        final Message message = event.messageContext().get();
                        final Object assetsValue = message.getField("associated_assets");
                        // A value that is not a collection leaves the asset set empty. Each
                        // element is turned into a string id with String.valueOf.
                        if (assetsValue instanceof Collection<?> ids) {
                            associatedAssets = ids.stream().map(String::valueOf).collect(Collectors.toSet());
                        }
                        // An Integer severity is used as is, any other type counts as 2, and an
                        // absent field counts as 1.
                        logSeverityFactor = Optional.ofNullable(message.getField("alert_severity_level"))
                                .map(severityField -> severityField instanceof Integer severityObj ? severityObj : 2)
                                .orElse(1);
                    }
                    double assetFactor = getAssetRiskFactor(associatedAssets);
                    // Example: severity 3, priority 2 and asset factor 4 give 24.0.
                    double rawRiskScore = logSeverityFactor * eventDefinition.priority() * assetFactor;
                    modifiedEvent.setScore(RAW_RISK_SCORE_FIELD, round(rawRiskScore));
                    break;

                case "anomaly-v1":
                    try {
                        // The "0%" pattern with English symbols turns "85%" into 0.85. With
                        // anomaly_grade "0.5" the score is 0.85 × 0.5 × 100 = 42.5. Only parse
                        // failures are logged and skipped; other exceptions reach the outer catch.
                        final Number confidenceNumber = new DecimalFormat("0%", new DecimalFormatSymbols(Locale.ENGLISH)).parse(dto.fields().get("confidence"));
                        final double confidence = confidenceNumber.doubleValue();
                        final double grade = Double.parseDouble(dto.fields().get("anomaly_grade"));
                        modifiedEvent.setScore(RAW_RISK_SCORE_FIELD, round(confidence * grade * 100));
                    } catch (ParseException e) {
                        LOG.debug("Failed to parse anomaly confidence. Risk score for event [{}] will not be calculated.",
                                event.event().getId(), e);
                    } catch (NumberFormatException e) {
                        LOG.debug("Failed to parse anomaly grade. Risk score for event [{}] will not be calculated.",
                                event.event().getId(), e);
                    }
                    break;

                case "correlation-v1":
                    // TODO: Implement risk scoring for CorrelationEvent
                    LOG.debug("Implement risk scoring for CorrelationEvent");
                    break;

                default:
                    // The remaining event types do not support risk scoring
                    LOG.debug("Skipping risk score calculation for event definition type: {}", dto.eventDefinitionType());
            }
        } catch (Exception e) {
            // Any exception from the scoring paths is wrapped, so callers only see
            // EventModifierException.
            throw new EventModifierException("Unable to calculate risk score", true, true, e);
        }
    }

    /**
     * Rounds half up to one decimal, for example 2.35 becomes 2.4. Going through Double.toString
     * keeps the short decimal form, so the exact binary value of 2.35 (slightly below it) cannot
     * round down. NaN and infinities are returned unchanged because BigDecimal cannot hold them.
     */
    static double round(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }

        return new BigDecimal(Double.toString(value)).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Carries the two pivot results from eventModifierData to accept through the event's modifier
     * state. Either component may be null.
     */
    record ModifierState(PivotResult assetResult, PivotResult severityResult) {}

    private Set<String> extractAssets(PivotResult assetResult) {
        if (assetResult == null) {
            return Set.of();
        }
        // The first key of each row is the asset value, and duplicates collapse in the set.
        return assetResult.rows().stream()
                .flatMap(row -> Stream.of(row.key().get(0)))
                .collect(Collectors.toSet());
    }

    private double extractLogSeverity(PivotResult severityResult) {
        try {
            // Takes the first series value of the first row. An empty result throws and gives 2,
            // and a non-Double value (null, or a non-finite average) also gives 2.
            var value = severityResult.rows().get(0).values().get(0).value();
            if (value instanceof Double d && (!d.isInfinite() && !d.isNaN())) {
                return d;
            } else {
                return 2d;
            }
        } catch (Exception e) {
            return 2d;
        }
    }

    private double getAssetRiskFactor(Set<String> associatedAssetIds) {
        Set<AssetDto> assets = inMemoryAssetService.findAssetsByIds(associatedAssetIds);
        int highestPriority = inMemoryAssetService.getHighestPriority();

        double assetFactor = 1.0;
        // Each found asset contributes highestPriority − priority + 1, or 1 when its priority is
        // null, and the contributions are multiplied. Example: highest priority 4 and assets with
        // priorities 4 and 2 give 1 × 3 = 3. When no asset is found or the highest priority is 1
        // or less, the factor stays 1.0.
        if (!assets.isEmpty() && highestPriority > 1) {
            assetFactor = assets.stream().map(asset -> asset.priority() == null ? 1 : highestPriority - asset.priority()+1)
                    .mapToDouble(Double::valueOf)
                    .reduce(1, (a,b) -> a * b);
        }

        return assetFactor;
    }

}
