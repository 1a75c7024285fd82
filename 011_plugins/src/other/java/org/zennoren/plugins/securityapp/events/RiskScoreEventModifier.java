/*
 * Computes a raw risk score for each generated event and records it on the event and against the
 * assets the event touches. additionalSearchTypes defines two pivots, and eventModifierData wraps
 * their results in a ModifierState under EVENT_MODIFIER_KEY. accept reads that state back for
 * aggregation events that have series. Other aggregation and sigma events take their assets and
 * severity from the triggering message instead. Anomaly events are scored from confidence times
 * anomaly grade, and nothing is scored without a valid security license.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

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

import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;
import org.zennoren.events.processor.aggregation.EventQuerySearchTypeSupplier;
import org.zennoren.events.processor.modifier.EventModifier;
import org.zennoren.events.processor.modifier.EventModifierException;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.securityapp.asset.AssetEventRiskScoreHandler;
import org.zennoren.plugins.securityapp.asset.InMemoryAssetService;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.Values;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Average;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;
import org.graylog2.plugin.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RiskScoreEventModifier implements EventModifier, EventQuerySearchTypeSupplier {
    private static final Logger LOG = LoggerFactory.getLogger(RiskScoreEventModifier.class);
    public static final String RAW_RISK_SCORE_FIELD = "raw_risk";
    private static final int LOW_SEVERITY_LEVEL = 2; // Low severity has numeric value of 2
    public static final String EVENT_MODIFIER_KEY = "risk-modifier";
    public static final String ASSET_AGGREGATION_ID = "risk-score-assets";
    public static final String SEVERITY_AGGREGATION_ID = "alert-severity";
    private final InMemoryAssetService inMemoryAssetService;
    private final LicenseManager licenseManager;
    private final AssetEventRiskScoreHandler eventRiskScoreHandler;

    @Inject
    public RiskScoreEventModifier(InMemoryAssetService inMemoryAssetService, LicenseManager licenseManager, AssetEventRiskScoreHandler eventRiskScoreHandler) {
        this.inMemoryAssetService = inMemoryAssetService;
        this.licenseManager = licenseManager;
        this.eventRiskScoreHandler = eventRiskScoreHandler;
    }

    @Nonnull
    @Override
    public Set<SearchType> additionalSearchTypes(EventDefinition eventDefinition) {
        // Counts events per associated asset with no bucket limit, so every asset seen in the
        // matched messages becomes a row; extractAssets later reads the row keys.
        Pivot affectedAssetsPivot = Pivot.builder()
                .id(ASSET_AGGREGATION_ID)
                .rowGroups(Values.builder()
                        .field("associated_assets")
                        .limit(Integer.MAX_VALUE)
                        .build())
                .rollup(false)
                .series(Count.builder().id(ASSET_AGGREGATION_ID).field("associated_assets").build())
                .build();
        // Has no row groups, so extractLogSeverity reads its first row's first value as the
        // average alert_severity_level over the matched messages.
        Pivot severityValuePivot = Pivot.builder()
                .id(SEVERITY_AGGREGATION_ID)
                .rollup(false)
                .series(Average.builder().id(SEVERITY_AGGREGATION_ID).field("alert_severity_level").build())
                .build();
        return Set.of(affectedAssetsPivot, severityValuePivot);
    }

    @Nonnull
    @Override
    public Map<String, Object> eventModifierData(Map<String, SearchType.Result> results) {
        // A missing result yields null inside ModifierState. extractLogSeverity falls back to low
        // severity in that case, and extractAssets yields no assets.
        final PivotResult assetResult = (PivotResult) results.get(ASSET_AGGREGATION_ID);
        final PivotResult severityResult = (PivotResult) results.get(SEVERITY_AGGREGATION_ID);
        return Map.of(EVENT_MODIFIER_KEY, new ModifierState(assetResult, severityResult));
    }

    @Override
    public void accept(EventWithContext event, EventDefinition eventDefinition) throws EventModifierException {
        if (!licenseManager.hasValidLicense(URI.create("/license/security"))) {
            // This modifier requires Security app license to be present and valid.
            return;
        }

        var modifiedEvent = event.event();
        var dto = modifiedEvent.toDto();

        try {
            // Each event definition type takes its own scoring path. Any exception thrown inside
            // the switch, apart from the parse errors caught for anomaly events, is rethrown as
            // EventModifierException.
            switch (dto.eventDefinitionType()) {
                case "aggregation-v1":
                case "sigma-v1": {
                    // Only aggregation-v1 definitions with at least one series use the pivot
                    // results. Sigma-v1 events and series-less aggregations fall through to the
                    // message context, and with neither source available both factors stay 1.0 and
                    // the asset set stays empty.
                    boolean isAggregationQuery = false;
                    if (dto.eventDefinitionType().equals("aggregation-v1")) {
                        isAggregationQuery = !((AggregationEventProcessorConfig) eventDefinition.config()).series().isEmpty();
                    }

                    double logSeverityFactor = 1.0;
                    Set<String> associatedAssets = Set.of();

                    Optional<ModifierState> modifierState = Optional.ofNullable((ModifierState) event.eventModifierState().get(EVENT_MODIFIER_KEY));
                    if (isAggregationQuery && modifierState.isPresent()) {
                        ModifierState state = modifierState.get();
                        associatedAssets = extractAssets(state.assetResult);
                        logSeverityFactor = extractLogSeverity(state.severityResult);
                    } else if (event.messageContext().isPresent()) {
                        Message message = event.messageContext().get();
                        Object assetsValue = message.getField("associated_assets");
                        if (assetsValue instanceof Collection) {
                            Collection<?> ids = (Collection<?>) assetsValue;
                            associatedAssets = ids.stream().map(String::valueOf).collect(Collectors.toSet());
                        }
                        // A present Integer field is used as is, a present value of any other type
                        // counts as low severity (2), and a missing field gives 1.
                        logSeverityFactor = Optional.ofNullable(message.getField("alert_severity_level"))
                                .map(severityField -> severityField instanceof Integer ? (Integer) severityField : LOW_SEVERITY_LEVEL)
                                .orElse(1);
                    }

                    double assetFactor = getAssetRiskFactor(associatedAssets);
                    // For example, severity 3, definition priority 2 and two assets with factors 4
                    // and 2 give 3 * 2 * (4 * 2) = 48.
                    double rawRiskScore = logSeverityFactor * eventDefinition.priority() * assetFactor;

                    // The event stores the rounded score, while the asset handler below receives
                    // the unrounded value.
                    modifiedEvent.setScore(RAW_RISK_SCORE_FIELD, RiskScoreRounder.round(rawRiskScore));
                    modifiedEvent.addAssociatedAssets(associatedAssets);
                    eventRiskScoreHandler.saveRiskScoreForAssets(associatedAssets, rawRiskScore);

                    break;
                }
                case "anomaly-v1":
                    // Handle AnomalyEvent definition
                    try {
                        // The 0% pattern with English symbols turns a text such as 85% into 0.85;
                        // with anomaly grade 0.6 the score is 0.85 * 0.6 * 100 = 51 before
                        // rounding. If either parse fails, the event gets no score and the failure
                        // is only logged at debug level.
                        var confidence = (new DecimalFormat("0%", new DecimalFormatSymbols(Locale.ENGLISH)).parse(dto.fields().get("confidence"))).doubleValue();
                        var anomalyGrade = Double.parseDouble(dto.fields().get("anomaly_grade"));
                        modifiedEvent.setScore(RAW_RISK_SCORE_FIELD, RiskScoreRounder.round((confidence * anomalyGrade) * 100));
                    } catch (ParseException e) {
                        LOG.debug("Failed to parse anomaly confidence. Risk score for event [{}] will not be calculated.", event.event().getId(), e);
                    } catch (NumberFormatException e) {
                        LOG.debug("Failed to parse anomaly grade. Risk score for event [{}] will not be calculated.", event.event().getId(), e);
                    }
                    break;
                case "correlation-v1":
                    // TODO: Handle CorrelationEvent definition
                    LOG.debug("Implement risk scoring for CorrelationEvent");
                    break;
                default:
                    LOG.debug("Skipping risk score calculation for event definition type: {}", dto.eventDefinitionType());
            }
        } catch (Exception e) {
            throw new EventModifierException("Unable to calculate risk score", true, true, e);
        }
    }

    private Set<String> extractAssets(PivotResult assetResult) {
        if (assetResult == null) {
            return Set.of();
        }
        // Each row key's first element is taken as an asset id, and the cast requires it to be a
        // String.
        return assetResult.rows().stream().flatMap(row -> Stream.of((String) row.key().get(0))).collect(Collectors.toSet());
    }

    /**
     * Any failure to read the first value, such as a null result or no rows, falls back to
     * LOW_SEVERITY_LEVEL, and so does a non-Double, NaN or infinite average.
     */
    private double extractLogSeverity(PivotResult severityResult) {
        try {
            final Object value = severityResult.rows().get(0).values().get(0).value();
            if (value instanceof Double) {
                Double d = (Double) value;

                if (d.isInfinite() || d.isNaN()) {
                    return (double) LOW_SEVERITY_LEVEL;
                }

                return d;
            } else {
                return (double) LOW_SEVERITY_LEVEL;
            }
        } catch(Exception e) {
            return (double) LOW_SEVERITY_LEVEL;
        }
    }

    /**
     * Multiplies one factor per found asset. An asset with no priority counts 1, and otherwise
     * counts highestPriority - priority + 1, so with highest priority 4 an asset of priority 1
     * counts 4 and one of priority 4 counts 1. If no assets are found, or the highest priority is
     * 1 or less, the factor stays 1.0.
     */
    private double getAssetRiskFactor(Set<String> associatedAssetIds) {
        Set<AssetDto> assets = inMemoryAssetService.findAssetsByIds(associatedAssetIds);
        int highestPriority = inMemoryAssetService.getHighestPriority();
        double assetFactor = 1.0;
        if (!assets.isEmpty() && highestPriority > 1) {
            assetFactor = assets.stream()
                    .map(asset -> asset.priority() == null ? 1 : highestPriority - asset.priority() + 1)
                    .mapToDouble(Double::valueOf)
                    .reduce(1.0, (a, b) -> a * b);
        }
        return assetFactor;
    }

    /**
     * Carries the two pivot results from eventModifierData to accept; either may be null.
     */
    record ModifierState(PivotResult assetResult, PivotResult severityResult) {

    }
}
