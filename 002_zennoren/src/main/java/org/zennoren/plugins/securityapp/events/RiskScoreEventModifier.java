/*
 * Computes a raw and a normalized risk score for events from aggregation, Sigma, thresholded-RCF
 * and anomaly definitions, and records the raw score against the event's assets. When a search
 * runs, additionalSearchTypes adds two pivots: one lists asset values by associated_assets and the
 * group-by fields, and one averages alert_severity_level. eventModifierData wraps their results in
 * a ModifierState, and accept later reads it back from the event's modifier state under
 * EVENT_MODIFIER_KEY. accept multiplies a severity factor, the definition priority and the highest
 * asset priority, adds a threat-chain term, stores both scores on the event and hands valid asset
 * IDs to the risk-score and investigation handlers. additionalSearchTypes and accept both do
 * nothing without a valid security license.
 */
package org.zennoren.plugins.securityapp.events;

import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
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
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;
import org.zennoren.events.processor.aggregation.EventQuerySearchTypeSupplier;
import org.zennoren.events.processor.modifier.EventModifier;
import org.zennoren.events.processor.modifier.EventModifierException;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.securityapp.asset.AssetEventRiskScoreHandler;
import org.zennoren.plugins.securityapp.asset.AssetFieldResolver;
import org.zennoren.plugins.securityapp.asset.AssetUtils;
import org.zennoren.plugins.securityapp.asset.InMemoryAssetService;
import org.zennoren.plugins.securityapp.asset.NormalizedRiskScoreCalculator;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.processor.AssetInvestigationEventHandler;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.ThresholdedRcfConfig;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.threatcampaign.ThreatChainFactorCalculator;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.searchtypes.pivot.BucketSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.Values;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Average;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.plugin.Message;
import org.graylog2.streams.StreamService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RiskScoreEventModifier implements EventModifier, EventQuerySearchTypeSupplier {
    private static final Logger LOG = LoggerFactory.getLogger(RiskScoreEventModifier.class);
    public static final String RAW_RISK_SCORE_FIELD = "raw_risk";
    public static final String NORMALIZED_RISK_SCORE_FIELD = "normalized_risk";
    /**
     * Severity factor used when a severity value exists but cannot be used: a message field that
     * is not an Integer, a pivot average that is not a finite Double, or any failure while reading
     * the severity pivot.
     */
    private static final int LOW_SEVERITY_LEVEL = 2; // 2 -> "Low"
    /**
     * Key under which eventModifierData stores the ModifierState and accept reads it back.
     */
    public static final String EVENT_MODIFIER_KEY = "risk-modifier";
    /**
     * Serves as both the asset pivot ID and its count series ID, and eventModifierData looks up
     * the pivot result by it.
     */
    public static final String ASSET_AGGREGATION_ID = "risk-score-assets";
    public static final String SEVERITY_AGGREGATION_ID = "alert-severity";
    /**
     * lookupSeriesValue picks a series value whose key list contains one of these IDs.
     */
    public static final String SEVERITY_AVG_ID = "alert-severity-avg";
    public static final String SEVERITY_COUNT_ID = "alert-severity-count";
    /**
     * Used as the asset factor when no asset priority is known, and as the severity factor when a
     * severity value is absent or its count is zero.
     */
    private static final int DEFAULT_ASSET_PRIORITY = 1;

    public static final Set<String> NON_RISK_CONTRIBUTING_EVENT_TYPES = Set.of("asset-v1");

    private final InMemoryAssetService inMemoryAssetService;
    private final LicenseManager licenseManager;
    private final AssetEventRiskScoreHandler eventRiskScoreHandler;
    private final AssetInvestigationEventHandler investigationEventHandler;
    private final ThreatChainFactorCalculator threatChainCalculator;
    private final StreamService streamService;
    private final IndexSetService indexSetService;
    private final DBAssetService dbAssetService;

    @Inject
    public RiskScoreEventModifier(InMemoryAssetService inMemoryAssetService,
                                  LicenseManager licenseManager,
                                  AssetEventRiskScoreHandler eventRiskScoreHandler,
                                  AssetInvestigationEventHandler investigationEventHandler,
                                  ThreatChainFactorCalculator threatChainCalculator,
                                  StreamService streamService,
                                  IndexSetService indexSetService,
                                  DBAssetService dbAssetService) {
        this.inMemoryAssetService = inMemoryAssetService;
        this.licenseManager = licenseManager;
        this.eventRiskScoreHandler = eventRiskScoreHandler;
        this.investigationEventHandler = investigationEventHandler;
        this.threatChainCalculator = threatChainCalculator;
        this.streamService = streamService;
        this.indexSetService = indexSetService;
        this.dbAssetService = dbAssetService;
    }

    /**
     * Returns an empty set, which adds no queries, when the license is invalid or the asset
     * collection has no entries. For non-aggregation definitions, the stream and category sets
     * stay empty, and the asset pivot groups only by associated_assets.
     */
    @Nonnull
    @Override
    public Set<SearchType> additionalSearchTypes(EventDefinition eventDefinition) {
        // don't fire ES queries if there is no valid license
        if (!licenseManager.hasValidLicense(LicenseConstants.LICENSE_SECURITY_URI)) {
            return Set.of();
        }
        if (dbAssetService.collectionIsEmpty()) {
            return Set.of();
        }

        final List<String> assetAggregationFields = new ArrayList<>();
        final Set<String> streams = new HashSet<>();
        final Set<String> streamCategories = new HashSet<>();

        // The events from which the aggregation evaluates has the "associated_assets" field.
        // In case of non-aggregation matches, "associated_assets" from the matching search log message is used directly
        assetAggregationFields.add("associated_assets");

        // In case of aggregations, the field to compute the risk-scores are the same group-by field.
        if (isAggregation(eventDefinition)) {
            // extractAssets later keeps only rows whose key contains all of the event's group-by
            // values, so the group-by fields must be part of this row grouping. The streams here
            // are already narrowed to illuminate_content streams by getAggregationConfig.
            final AggregationConfig aggregationConfig = getAggregationConfig(eventDefinition.config());
            assetAggregationFields.addAll(aggregationConfig.groupBy);
            streams.addAll(aggregationConfig.streams);
            streamCategories.addAll(aggregationConfig.streamCategories);
        }

        // The limit of Integer.MAX_VALUE keeps every distinct value combination rather than only
        // the top few.
        final SearchType assetPivot = Pivot.builder()
                .id(ASSET_AGGREGATION_ID)
                .rowGroups(Values.builder()
                        .fields(assetAggregationFields)
                        .limit(Integer.MAX_VALUE)
                        .skipEmptyValues()
                        .build())
                // no need for exact totals
                .rollup(false)
                // Add a series as simple count of number of assets.
                .series(Count.builder().id(ASSET_AGGREGATION_ID).field("associated_assets").build())
                .streams(streams)
                .streamCategories(streamCategories)
                .build();

        // Has no row groups, and extractLogSeverity reads only the first row of its result.
        final SearchType severityPivot = Pivot.builder()
                .id(SEVERITY_AGGREGATION_ID)
                // no need for exact totals
                .rollup(false)
                // Two series: one to compute the average severity level, and the other to count the number of messages.
                // This is done to check if the average is valid, i.e. at least one message is found.
                .series(
                        Average.builder().id(SEVERITY_AVG_ID).field("alert_severity_level").build(),
                        Count.builder().id(SEVERITY_COUNT_ID).field("alert_severity_level").build()
                )
                .streams(streams)
                .streamCategories(streamCategories)
                .build();

        // two pivot search types, one for asset-count, another for alert-severity-level
        return Set.of(assetPivot, severityPivot);
    }

    /**
     * If a pivot is absent from results, that component of the state is null. extractAssets treats
     * a null as no assets, and extractLogSeverity treats it as Low (2).
     */
    @Nonnull
    @Override
    public Map<String, Object> eventModifierData(Map<String, SearchType.Result> results) {
        final PivotResult assetResult = (PivotResult) results.get(ASSET_AGGREGATION_ID);
        final PivotResult severityResult = (PivotResult) results.get(SEVERITY_AGGREGATION_ID);
        return Map.of(EVENT_MODIFIER_KEY, new ModifierState(assetResult, severityResult));
    }

    /**
     * Dispatches on the type from eventDefinitionConfigType. Any exception thrown inside the
     * switch is rethrown as EventModifierException, except the parse failures caught in the
     * anomaly branch. dto is taken before any score is set and is read only for the definition ID,
     * the type and the anomaly fields.
     */
    public void accept(EventWithContext event, EventDefinition eventDefinition) throws EventModifierException {
        if (!licenseManager.hasValidLicense(LicenseConstants.LICENSE_SECURITY_URI)) {
            return;
        }
        final Event modifiedEvent = event.event();

        final EventDto dto = modifiedEvent.toDto();
        try {
            switch (eventDefinitionConfigType(eventDefinition.config())) {
                case "aggregation-v1", "sigma-v1", "thresholded_rcf" -> {
                    double logSeverityFactor = 1.0;
                    Set<String> associatedAssets = Set.of();
                    // The state is present only if eventModifierData produced it for this event's
                    // search. Without it, or for non-aggregation definitions, the values come from
                    // the matching message. With neither, the assets stay empty and the severity
                    // factor stays 1.0.
                    final Optional<ModifierState> modifierState = Optional.ofNullable(
                            (ModifierState) event.eventModifierState().get(EVENT_MODIFIER_KEY)
                    );
                    if (isAggregation(eventDefinition) && modifierState.isPresent()) {
                        final ModifierState state = modifierState.get();
                        // Asset IDs come from asset pivot rows that match this event's group-by
                        // values, and severity is the average from the severity pivot of the same
                        // search.
                        associatedAssets = extractAssets(state.assetResult, event.event().getGroupByFields().values());
                        logSeverityFactor = extractLogSeverity(state.severityResult);
                    } else if (event.messageContext().isPresent()) {
                        // For severity, an Integer field value is used as is, any other type gives
                        // 2 and a missing field gives 1. For example, a String "4" yields 2, not
                        // 4.
                        final Message message = event.messageContext().get();

                        // The associated_assets field of the matching message holds the asset ids as a collection
                        final Object assetsValue = message.getField("associated_assets");
                        // Only a Collection value is read, so a single string leaves the set
                        // empty. Each element becomes its string form, and duplicates collapse in
                        // the set.
                        if (assetsValue instanceof Collection<?> ids) {
                            associatedAssets = ids.stream().map(String::valueOf).collect(Collectors.toSet());
                        }

                        // get severity level
                        logSeverityFactor = Optional.ofNullable(message.getField("alert_severity_level"))
                                // guard against different types
                                .map(severityField -> severityField instanceof Integer logSeverityObj ? logSeverityObj : LOW_SEVERITY_LEVEL)
                                // default when no severity is present
                                .orElse(DEFAULT_ASSET_PRIORITY);
                    }
                    // A thresholded-RCF definition whose category field is not a known asset field
                    // drops all assets, so the asset factor falls back to 1.
                    if (!shouldConsiderAssets(eventDefinition)) {
                        associatedAssets = Set.of();
                    }
                    final double assetFactor = computeAssetRiskFactor(associatedAssets);
                    // Example: a severity of 3.0, a definition priority of 2 and asset priorities
                    // of 4 and 1 give 3.0 * 2 * 4 = 24.0, plus the threat-chain value for the
                    // Sigma rule ID. Non-Sigma definitions pass a null rule ID.
                    final double rawRiskScore = logSeverityFactor * eventDefinition.priority() * assetFactor
                            + threatChainCalculator.calculate(getSigmaRuleId(eventDefinition));

                    // The raw score is stored rounded half-up to one decimal (24.25 becomes 24.3).
                    // The normalized score is computed from the unrounded value.
                    modifiedEvent.setScore(RAW_RISK_SCORE_FIELD, RiskScoreRounder.round(rawRiskScore));
                    modifiedEvent.setScore(
                            NORMALIZED_RISK_SCORE_FIELD,
                            NormalizedRiskScoreCalculator.calculate(rawRiskScore)
                    );

                    // Only the filtered IDs are attached and persisted. If none remain, the event
                    // gets no assets and neither handler is called.
                    final Set<String> sanitizedAssetIds = AssetUtils.filterValidAssetIdStrings(associatedAssets);
                    if (!sanitizedAssetIds.isEmpty()) {
                        modifiedEvent.addAssociatedAssets(sanitizedAssetIds);
                        eventRiskScoreHandler.saveRiskScoreForAssets(sanitizedAssetIds, rawRiskScore, dto.eventDefinitionId());
                        // toDto is called again so the queued copy carries the scores and assets
                        // set above, which dto lacks.
                        investigationEventHandler.queueEventForInvestigations(modifiedEvent.toDto(), sanitizedAssetIds, dto.eventDefinitionId());
                    }
                }
                case "anomaly-v1" -> {
                    try {
                        // The English percent pattern parses a confidence of "85%" as 0.85. With
                        // an anomaly_grade of 0.6, the raw score is 0.85 * 0.6 * 100 = 51.0. The
                        // normalized field gets that same rounded value rather than going through
                        // NormalizedRiskScoreCalculator.
                        final var confidenceNumber = new DecimalFormat("0%", new DecimalFormatSymbols(Locale.ENGLISH)).parse(dto.fields().get("confidence"));
                        final double confidence = confidenceNumber.doubleValue();
                        final double grade = Double.parseDouble(dto.fields().get("anomaly_grade"));
                        final double rawRiskScore = confidence * grade * 100;
                        modifiedEvent.setScore(RAW_RISK_SCORE_FIELD, RiskScoreRounder.round(rawRiskScore));
                        modifiedEvent.setScore(
                                NORMALIZED_RISK_SCORE_FIELD,
                                RiskScoreRounder.round(rawRiskScore)
                        );
                    } catch (ParseException e) {
                        // A parse failure in either field is only logged, so the event keeps no
                        // risk scores and accept still completes normally.
                        LOG.debug("Failed to parse anomaly confidence. Risk score for event [{}] will not be calculated.", event.event().getId(), e);
                    } catch (NumberFormatException e) {
                        LOG.debug("Failed to parse anomaly grade. Risk score for event [{}] will not be calculated.", event.event().getId(), e);
                    }
                }
                case "correlation-v1" -> {
                    LOG.debug("Implement risk scoring for CorrelationEvent");
                }
                default -> LOG.debug("Skipping risk score calculation for event definition type: {}", dto.eventDefinitionType());
            }
        } catch (Exception e) {
            // The cause is kept, so failures such as a ClassCastException from the ModifierState
            // cast surface with their origin.
            throw new EventModifierException("Unable to calculate risk score", true, true, e);
        }
    }

    /**
     * Returns the Sigma rule source ID for Sigma definitions and null for every other config type.
     */
    private static String getSigmaRuleId(EventDefinition eventDefinition) {
        if (eventDefinition.config() instanceof SigmaEventProcessorConfig config) {
            return config.sigmaRuleSourceId();
        }
        return null;
    }

    @VisibleForTesting
    Set<String> extractAssets(PivotResult assetResult, Collection<String> groupByFieldValues) {
        if (assetResult == null) {
            return Set.of();
        }
        // Only keep rows containing the group-by values of the event
        return assetResult.rows().stream()
                .filter(row -> row.key().containsAll(groupByFieldValues))
                .flatMap(row -> row.key().stream())
                .flatMap(key -> {
                    // The key may be a simple string for single field values, or an array for multiple group-by fields
                    if (key instanceof String s && s.startsWith("[") && s.endsWith("]")) {
                        return Arrays.stream(s.substring(1, s.length() - 1).split(",\\s*"));
                    }
                    return Stream.of(key.toString());
                })
                .collect(Collectors.toSet());
    }

    /**
     * A null result, an empty row list or a missing series all land in the catch and give Low (2).
     * A zero count gives 1. Otherwise the average is returned, so severities 2, 3 and 4 give 3.0.
     */
    private double extractLogSeverity(PivotResult severityResult) {
        try {
            final PivotResult.Row row = severityResult.rows().get(0);
            final long count = ((Number) lookupSeriesValue(row, SEVERITY_COUNT_ID)).longValue();
            // if count is zero, an average value of zero is invalid. use the default factor
            if (count == 0) {
                return DEFAULT_ASSET_PRIORITY;
            }
            final Object avg = lookupSeriesValue(row, SEVERITY_AVG_ID);
            // infinite or NaN will be problematic on the factor calculations below, set it to Low
            if (!(avg instanceof Double d) || d.isInfinite() || d.isNaN()) {
                return LOW_SEVERITY_LEVEL;
            }

            return d;
        } catch (Exception e) {
            // Something went wrong, set to Low
            return LOW_SEVERITY_LEVEL;
        }
    }

    /**
     * Returns the value of the first series whose key contains seriesId. If none does, it throws
     * NoSuchElementException, which extractLogSeverity turns into Low severity.
     */
    private static Object lookupSeriesValue(PivotResult.Row row, String seriesId) {
        return row.values().stream()
                .filter(v -> v.key().contains(seriesId))
                .findFirst()
                .map(PivotResult.Value::value)
                .orElseThrow();
    }

    /**
     * Aggregation and Sigma configs count only when they define at least one series.
     * Thresholded-RCF anomaly configs always count, and a null or any other config never does.
     */
    private boolean isAggregation(EventDefinition eventDefinition) {
        return switch (eventDefinition.config()) {
            case AggregationEventProcessorConfig cfg -> !cfg.series().isEmpty();
            case SigmaEventProcessorConfig sigmaCfg -> !sigmaCfg.series().isEmpty();
            case NativeAnomalyEventProcessorConfig anomalyCfg
                    when anomalyCfg.subtypeConfig() instanceof ThresholdedRcfConfig -> true;
            case null, default -> false;
        };
    }

    /**
     * Within this class it is called only after isAggregation returned true. A thresholded-RCF
     * config uses its trimmed category field as its only group-by field, or none if that field is
     * blank, and it has no stream categories.
     */
    private AggregationConfig getAggregationConfig(EventProcessorConfig config) {
        final List<String> groupBy;
        final Set<String> streams;
        final Set<String> streamCategories;

        switch (config) {
            case AggregationEventProcessorConfig c -> {
                groupBy = c.groupBy();
                streams = c.streams();
                streamCategories = c.streamCategories();
            }
            case SigmaEventProcessorConfig s -> {
                groupBy = s.groupBy();
                streams = s.streams();
                streamCategories = s.streamCategories();
            }
            case NativeAnomalyEventProcessorConfig a when a.subtypeConfig() instanceof ThresholdedRcfConfig t -> {
                groupBy = Optional.ofNullable(t.categoryField())
                        .map(String::trim)
                        .filter(value -> !value.isEmpty())
                        .map(List::of)
                        .orElse(List.of());
                streams = a.streams();
                streamCategories = Set.of();
            }
            case null, default -> {
                groupBy = List.of();
                streams = Set.of();
                streamCategories = Set.of();
            }
        }
        // An empty stream set does not stay empty here: filterIlluminateStreams then considers
        // every stream, so the pivots are scoped to all illuminate_content streams.
        final Set<String> illuminateStreams = filterIlluminateStreams(streams);
        return new AggregationConfig(groupBy, illuminateStreams, streamCategories);
    }

    /**
     * Acquires streams that belongs to indices templated "illuminate_content" only
     *
     * @param eventDefinitionStreams streams used in the event definition.
     *                               Streams will be filtered to only retain those belonging to
     *                               indices templated "illuminate_content"
     * @return Subset of streamIds which belongs to indices templated "illuminate_content"
     */
    @VisibleForTesting
    Set<String> filterIlluminateStreams(Set<String> eventDefinitionStreams) {
        // Group the streams outside the immutable scope per index-set ID.
        final Map<String, Set<String>> indexSetIdsToStreamIds;
        // An empty input loads all stream DTOs instead of none. Try-with-resources closes the
        // returned stream once grouping is done.
        try (Stream<org.graylog2.plugin.streams.Stream> stream = eventDefinitionStreams.isEmpty()
                ? streamService.streamAllDTOs()
                : streamService.streamDTOByIds(eventDefinitionStreams)) {
            indexSetIdsToStreamIds = stream.filter(s -> !"GRAYLOG_IMMUTABLE_SCOPE".equals(s.getScope()))
                    .collect(Collectors.groupingBy(
                            org.graylog2.plugin.streams.Stream::getIndexSetId,
                            Collectors.mapping(org.graylog2.plugin.streams.Stream::getId, Collectors.toSet())
                    ));
        }

        // Keep only the streams whose index set uses the "illuminate_content" template
        return indexSetService.findByIds(indexSetIdsToStreamIds.keySet()).stream()
                .filter(config -> config.indexTemplateType().isPresent()
                        && "illuminate_content".equals(config.indexTemplateType().get()))
                .flatMap(config -> indexSetIdsToStreamIds.getOrDefault(config.id(), Set.of())
                        .stream())
                .collect(Collectors.toSet());
    }

    /**
     * Looks up the IDs in the in-memory asset service and returns the highest priority among the
     * assets found, with a null priority counting as 1. If no asset is found, including for an
     * empty set, it returns 1. Example: priorities 3, null and 5 give 5.0.
     */
    double computeAssetRiskFactor(Set<String> associatedAssetIds) {
        final Set<AssetDto> assets = this.inMemoryAssetService.findAssetsByIds(associatedAssetIds);
        return assets.stream()
                     .map(RiskScoreEventModifier::computeFactor)
                     .mapToDouble(Double::valueOf)
                     .max()
                     .orElse(DEFAULT_ASSET_PRIORITY);
    }

    private static int computeFactor(AssetDto asset) {
        return Optional.ofNullable(asset.priority()).orElse(DEFAULT_ASSET_PRIORITY);
    }

    /**
     * Anomaly configs report their subtype's type, which lets each anomaly subtype select its own
     * case in accept. Other configs use their own type.
     */
    private String eventDefinitionConfigType(EventProcessorConfig config) {
        return switch (config) {
            case NativeAnomalyEventProcessorConfig anomalyConfig -> anomalyConfig.subtypeConfig().type(); // Find type from subtype config
            default -> config.type(); // For all other types, use the standard type() method
        };
    }

    /**
     * Returns false only for a thresholded-RCF config whose trimmed category field is non-empty
     * and is not a key of AssetFieldResolver.FIELD_TYPE_MAP. Every other config returns true,
     * including one without a category field.
     */
    private boolean shouldConsiderAssets(EventDefinition eventDefinition) {
        if (eventDefinition.config() instanceof NativeAnomalyEventProcessorConfig anomalyConfig
                && anomalyConfig.subtypeConfig() instanceof ThresholdedRcfConfig thresholdedConfig) {
            final Optional<String> categoryField = Optional.ofNullable(thresholdedConfig.categoryField())
                    .map(String::trim)
                    .filter(value -> !value.isEmpty());
            if (categoryField.isPresent()) {
                return AssetFieldResolver.FIELD_TYPE_MAP.containsKey(categoryField.get());
            }
        }
        return true;
    }

    /**
     * Carries both pivot results from eventModifierData to accept through the event's modifier
     * state, and either component may be null.
     */
    record ModifierState(PivotResult assetResult, PivotResult severityResult) {
    }

    /**
     * Holds the group-by fields and the filtered streams that scope both pivots in
     * additionalSearchTypes.
     */
    record AggregationConfig(List<String> groupBy, Set<String> streams, Set<String> streamCategories) {
    }
}
