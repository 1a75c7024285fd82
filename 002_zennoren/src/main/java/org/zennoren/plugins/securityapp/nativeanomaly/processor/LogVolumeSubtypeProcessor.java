/*
 * Checks whether the message count in the current window deviates from a historical baseline, and
 * emits at most one event when it does. createEvents runs one Count aggregation over the
 * historical period plus the current window, with no grouping, through executeAggregationSearch.
 * It treats the newest timestamped bucket as the current window and all earlier ones as history.
 * It then applies a data-coverage gate, computes a baseline with the configured statistic and
 * compares the current count against a percentage of that baseline. On a breach it builds the
 * event with string fields, replay info and state from the injected query modifiers. Instances are
 * per event definition, created through the assisted-inject Factory.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventReplayInfo;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.events.processor.EventStreamService;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorParameters;
import org.zennoren.events.processor.aggregation.AggregationKeyResult;
import org.zennoren.events.processor.aggregation.AggregationResult;
import org.zennoren.events.processor.aggregation.AggregationSearch;
import org.zennoren.events.processor.aggregation.AggregationSeriesValue;
import org.zennoren.events.processor.aggregation.EventQuerySearchTypeSupplier;
import org.zennoren.plugins.enterprise.EnterpriseLicenseCheck;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.LogVolumeConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.ThresholdDirection;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.graylog2.shared.utilities.StringUtils.f;

public class LogVolumeSubtypeProcessor implements NativeAnomalySubtypeProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(LogVolumeSubtypeProcessor.class);

    /**
     * Names of the event fields written when an anomaly event is built; each value is stored as a
     * string.
     */
    static final String FIELD_CURRENT_COUNT = "current_count";
    static final String FIELD_HISTORICAL_BASELINE = "historical_baseline";
    static final String FIELD_HISTORICAL_STATISTIC = "historical_statistic";
    static final String FIELD_DIRECTION = "direction";
    static final String FIELD_CONFIGURED_THRESHOLD_PERCENT = "configured_threshold_percent";
    static final String FIELD_DEVIATION_PERCENT = "deviation_percent";

    private final EventDefinition eventDefinition;
    private final EnterpriseLicenseCheck enterpriseLicenseCheck;
    private final AggregationSearch.Factory aggregationSearchFactory;
    private final EventStreamService eventStreamService;
    /**
     * Each modifier contributes extra search types to the aggregation and later converts their
     * results into event modifier state; an empty set skips that conversion.
     */
    private final Set<EventQuerySearchTypeSupplier> eventQueryModifiers;

    @Inject
    public LogVolumeSubtypeProcessor(
            @Assisted EventDefinition eventDefinition,
            EnterpriseLicenseCheck enterpriseLicenseCheck,
            AggregationSearch.Factory aggregationSearchFactory,
            EventStreamService eventStreamService,
            Set<EventQuerySearchTypeSupplier> eventQueryModifiers
    ) {
        this.eventDefinition = eventDefinition;
        this.enterpriseLicenseCheck = enterpriseLicenseCheck;
        this.aggregationSearchFactory = aggregationSearchFactory;
        this.eventStreamService = eventStreamService;
        this.eventQueryModifiers = eventQueryModifiers;
    }

    /**
     * Throws a precondition exception without a valid license. Returns an empty list when there
     * are fewer than two buckets, when history coverage is too low, when the baseline is zero, or
     * when the threshold is not crossed; otherwise returns one event.
     */
    @Override
    public List<EventWithContext> createEvents(EventFactory eventFactory, NativeAnomalyEventProcessorParameters parameters, NativeAnomalyEventProcessorConfig config) throws EventProcessorPreconditionException {
        // The license is checked before any search, so unlicensed runs never query storage.
        if (!enterpriseLicenseCheck.isValid()) {
            final String msg = f("No valid Enterprise license found - not executing anomaly detector <%s/%s>",
                    eventDefinition.title(), eventDefinition.id());
            LOG.warn(msg);
            throw new EventProcessorPreconditionException(msg, eventDefinition);
        }

        // The cast assumes the subtype config is a LogVolumeConfig; any other subtype config fails
        // here with a ClassCastException.
        var logVolumeConfig = (LogVolumeConfig) config.subtypeConfig();
        var currentEnd = parameters.timerange().getTo();
        var currentStart = parameters.timerange().getFrom();
        // The bucket width is the configured search window, so the newest bucket is meant to cover
        // the current window and each earlier bucket covers an equally long slice of history.
        long bucketSizeMs = config.searchWithinMs();

        // Historical period precedes the current window; the search covers both
        DateTime historicalStart = currentStart.minus(logVolumeConfig.historicalTimePeriodMs());

        LOG.debug(
                "[{}] Starting log volume check: current=[{}, {}], historicalStart={}, bucketSize={}ms, query=[{}], streams={}",
                this.eventDefinition.title(),
                currentStart, currentEnd, historicalStart, bucketSizeMs,
                logVolumeConfig.query(), config.streams()
        );

        AggregationResult result = executeAggregationSearch(config, logVolumeConfig, historicalStart, currentEnd, bucketSizeMs);

        LOG.debug(
                "[{}] Aggregation returned {} key results, source streams={}",
                this.eventDefinition.title(),
                result.keyResults().size(),
                result.sourceStreams()
        );

        // Key results without a timestamp are dropped, and a result with no count series yields 0.
        // Sorting by timestamp is what makes getLast below the newest bucket.
        List<BucketCount> buckets = result.keyResults().stream()
                .filter(kr -> kr.timestamp().isPresent())
                .map(kr -> new BucketCount(kr.timestamp().get(), extractCount(kr)))
                .sorted(Comparator.comparing(BucketCount::timestamp))
                .toList();

        LOG.debug(
                "[{}] Extracted {} timestamped buckets from {} key results",
                this.eventDefinition.title(),
                buckets.size(),
                result.keyResults().size()
        );

        // Without at least one historical bucket plus the current one, there is nothing to compare
        // against.
        if (buckets.size() < 2) {
            LOG.debug("[{}] Not enough buckets ({}) for log volume analysis — need at least 2",
                    this.eventDefinition.title(), buckets.size());
            return List.of();
        }

        // Last bucket = current window, all preceding = historical
        BucketCount currentBucket = buckets.getLast();
        List<BucketCount> historicalBuckets = buckets.subList(0, buckets.size() - 1);

        LOG.debug(
                "[{}] Current bucket: timestamp={}, count={}. Historical buckets: {}",
                this.eventDefinition.title(),
                currentBucket.timestamp(),
                currentBucket.count(),
                historicalBuckets.size()
        );

        // Check data coverage: ratio of non-empty buckets to expected total buckets
        long expectedHistoricalBuckets = (logVolumeConfig.historicalTimePeriodMs() + bucketSizeMs - 1) / bucketSizeMs;
        // Expected buckets use ceiling division. With 24 h of history (86,400,000 ms) and 1 h
        // buckets (3,600,000 ms), 24 are expected; with 90 min of history, (5,400,000 + 3,599,999)
        // / 3,600,000 = 2. Only buckets with a count above zero count as covered, so 18 non-empty
        // out of 24 gives a ratio of 0.75.
        long nonEmptyBuckets = historicalBuckets.stream().filter(b -> b.count() > 0).count();
        // A non-positive historical period yields zero expected buckets, and the ratio is then 0
        // instead of a division by zero.
        double dataRatio = expectedHistoricalBuckets > 0 ? (double) nonEmptyBuckets / expectedHistoricalBuckets : 0;

        LOG.debug(
                "[{}] Data coverage: {}/{} non-empty buckets out of {} expected, ratio={}, required={}",
                this.eventDefinition.title(),
                nonEmptyBuckets, historicalBuckets.size(), expectedHistoricalBuckets,
                NativeAnomalyEventProcessor.round(dataRatio), logVolumeConfig.minimumDataRatio()
        );

        // A ratio below the configured minimum means the baseline would rest on too little data,
        // so no event is produced.
        if (dataRatio < logVolumeConfig.minimumDataRatio()) {
            LOG.debug(
                    "[{}] Insufficient historical data — skipping (ratio {} < required {})",
                    this.eventDefinition.title(),
                    NativeAnomalyEventProcessor.round(dataRatio), logVolumeConfig.minimumDataRatio()
            );
            return List.of();
        }

        // Compute historical baseline
        List<Long> historicalCounts = historicalBuckets.stream().map(BucketCount::count).toList();
        // Empty historical buckets are included as zero counts, so gaps pull the statistic down.
        double baseline = logVolumeConfig.historicalStatistic().compute(historicalCounts);

        LOG.debug(
                "[{}] Baseline computed: statistic={}, value={}, from counts={}",
                this.eventDefinition.title(),
                logVolumeConfig.historicalStatistic().name(),
                NativeAnomalyEventProcessor.round(baseline),
                historicalCounts
        );

        // A zero baseline would make the percentage infinite or NaN, and any non-zero count would
        // breach a HIGH threshold, so alerting stops here.
        if (baseline == 0) {
            LOG.debug(
                    "[{}] Historical baseline is zero — skipping alerting",
                    this.eventDefinition.title()
            );
            return List.of();
        }

        long currentCount = currentBucket.count();
        // Example: a current count of 300 against a baseline of 100 gives 300.0 percent.
        double currentPercent = (currentCount / baseline) * 100.0;

        // Both comparisons are strict. With a baseline of 100 and a threshold of 200, HIGH fires
        // at 201 but not at 200; with a threshold of 50, LOW fires at 49 but not at 50.
        boolean thresholdExceeded = switch (logVolumeConfig.direction()) {
            case HIGH -> currentCount > baseline * logVolumeConfig.thresholdPercent() / 100.0;
            case LOW -> currentCount < baseline * logVolumeConfig.thresholdPercent() / 100.0;
        };

        LOG.debug(
                "[{}] Threshold evaluation: direction={}, currentCount={}, baseline={}, currentPercent={}%, threshold={}%, exceeded={}",
                this.eventDefinition.title(),
                logVolumeConfig.direction(),
                currentCount,
                NativeAnomalyEventProcessor.round(baseline),
                NativeAnomalyEventProcessor.round(currentPercent),
                logVolumeConfig.thresholdPercent(),
                thresholdExceeded
        );

        if (!thresholdExceeded) {
            return List.of();
        }

        // These labels only shape the message text; the direction field below is taken from the
        // enum name.
        String directionLabel = logVolumeConfig.direction() == ThresholdDirection.HIGH
                ? "exceeding the"
                : "below the";
        String directionName = logVolumeConfig.direction() == ThresholdDirection.HIGH ? "high" : "low";
        String statisticName = logVolumeConfig.historicalStatistic().name().toLowerCase(Locale.ROOT);

        // The counts are compacted and the percentages are printed without decimals. For example,
        // 1,234 messages against a baseline of 412.4 reads "1.2K messages seen, expected ~412".
        String message = f(
                "%s: %s messages seen, expected ~%s based on %s baseline. Volume is %.0f%% of baseline, %s %.0f%% %s threshold.",
                this.eventDefinition.title(),
                humanReadableCount(currentCount),
                humanReadableCount(Math.round(baseline)),
                statisticName,
                currentPercent,
                directionLabel,
                logVolumeConfig.thresholdPercent(),
                directionName
        );

        // The event time is the processing time in UTC, not the timestamp of the current bucket.
        DateTime now = DateTime.now(DateTimeZone.UTC);
        Event event = eventFactory.createEvent(this.eventDefinition, now, message);
        // The same merged stream set is attached to the event and reused in the replay info, so
        // both stay consistent.
        Set<String> sourceStreams = eventStreamService.buildEventSourceStreams(config.streams(), result.sourceStreams());
        sourceStreams.forEach(event::addSourceStream);

        // Baseline, threshold and deviation are rounded to two decimals before being converted to
        // strings.
        event.setField(FIELD_CURRENT_COUNT, NativeAnomalyEventProcessor.fieldValue(String.valueOf(currentCount)));
        event.setField(FIELD_HISTORICAL_BASELINE, NativeAnomalyEventProcessor.fieldValue(String.valueOf(NativeAnomalyEventProcessor.round(baseline))));
        event.setField(FIELD_HISTORICAL_STATISTIC, NativeAnomalyEventProcessor.fieldValue(statisticName.toLowerCase(Locale.ROOT)));
        event.setField(FIELD_DIRECTION, NativeAnomalyEventProcessor.fieldValue(logVolumeConfig.direction().name().toLowerCase(Locale.ROOT)));
        event.setField(FIELD_CONFIGURED_THRESHOLD_PERCENT, NativeAnomalyEventProcessor.fieldValue(String.valueOf(NativeAnomalyEventProcessor.round(logVolumeConfig.thresholdPercent()))));
        event.setField(FIELD_DEVIATION_PERCENT, NativeAnomalyEventProcessor.fieldValue(String.valueOf(NativeAnomalyEventProcessor.round(currentPercent))));

        // Replay covers only the current window, not the historical range used for the baseline. A
        // null query becomes an empty string.
        event.setReplayInfo(
                EventReplayInfo.builder()
                        .timerangeStart(currentStart)
                        .timerangeEnd(currentEnd)
                        .query(defaultString(logVolumeConfig.query()).trim())
                        .streams(sourceStreams)
                        .filters(config.filters())
                        .build()
        );

        Map<String, Object> modifierState = this.buildEventModifierState(result.additionalResults());

        LOG.debug(
                "[{}] Creating anomaly event: message=[{}], sourceStreams={}",
                this.eventDefinition.title(),
                message,
                sourceStreams
        );

        return List.of(
                EventWithContext.builder()
                        .event(event)
                        .eventModifierState(modifierState)
                        .build()
        );
    }

    /**
     * Searches the absolute range from historicalStart to currentEnd with a single Count series
     * and no grouping. bucketSizeMs is passed as both the search window and the execution
     * interval. Extra search types from every modifier are sent in the same request, so their
     * results come back in additionalResults.
     */
    private AggregationResult executeAggregationSearch(
            NativeAnomalyEventProcessorConfig config,
            LogVolumeConfig logVolumeConfig,
            DateTime historicalStart,
            DateTime currentEnd,
            long bucketSizeMs
    ) {
        var aggConfig = AggregationEventProcessorConfig.builder()
                .query(logVolumeConfig.query() == null ? "" : logVolumeConfig.query())
                .filters(config.filters())
                .streams(config.streams())
                .streamCategories(config.streamCategories())
                .groupBy(Collections.emptyList())
                .series(List.of(Count.builder().build()))
                .searchWithinMs(bucketSizeMs)
                .executeEveryMs(bucketSizeMs)
                .build();

        var aggParams = AggregationEventProcessorParameters.builder()
                .timerange(AbsoluteRange.create(historicalStart, currentEnd))
                .streams(config.streams())
                .build();

        List<SearchType> additionalSearchTypes = this.eventQueryModifiers.stream()
                .flatMap(modifier -> modifier.additionalSearchTypes(this.eventDefinition).stream())
                .toList();

        var search = this.aggregationSearchFactory.create(
                aggConfig,
                aggParams,
                new AggregationSearch.User("log-volume-processor-" + this.eventDefinition.id(), DateTimeZone.UTC),
                this.eventDefinition,
                additionalSearchTypes
        );

        try {
            AggregationResult aggResult = search.doSearch();
            LOG.debug(
                    "[{}] Aggregation search completed: {} key results returned",
                    this.eventDefinition.title(),
                    aggResult.keyResults().size()
            );
            return aggResult;
        } catch (EventProcessorException e) {
            LOG.error("[{}] Aggregation search failed: {}", this.eventDefinition.title(), e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the first series value whose type is "count", falling back to 0.0 when none exists,
     * and rounds the double to a long; for example, 41.6 becomes 42.
     */
    private static long extractCount(AggregationKeyResult keyResult) {
        return Math.round(
                keyResult.seriesValues().stream()
                        .filter(sv -> "count".equals(sv.series().type()))
                        .mapToDouble(AggregationSeriesValue::value)
                        .findFirst()
                        .orElse(0.0)
        );
    }

    /**
     * Merges the entries from every modifier into one map. The same key coming from two modifiers
     * makes Collectors.toMap throw an IllegalStateException. The result is returned as an
     * unmodifiable copy.
     */
    private Map<String, Object> buildEventModifierState(Map<String, SearchType.Result> additionalResults) {
        if (this.eventQueryModifiers.isEmpty()) {
            return Map.of();
        }

        Map<String, Object> modifierState = this.eventQueryModifiers.stream()
                .flatMap(modifier -> modifier.eventModifierData(additionalResults).entrySet().stream())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue
                ));
        return Map.copyOf(modifierState);
    }

    /**
     * Uses the US short compact style with at most one fraction digit, so 950 stays "950", 1,500
     * becomes "1.5K" and 2,000,000 becomes "2M", whatever the server locale.
     */
    private static String humanReadableCount(long count) {
        NumberFormat formatter = NumberFormat.getCompactNumberInstance(Locale.US, NumberFormat.Style.SHORT);
        formatter.setMaximumFractionDigits(1);
        return formatter.format(count);
    }

    /**
     * Holds one histogram bucket: its start timestamp and its message count already rounded to a
     * whole number.
     */
    private record BucketCount(DateTime timestamp, long count) {
    }

    /**
     * Assisted-inject factory: the event definition is supplied per call, and the other
     * constructor arguments come from the injector.
     */
    public interface Factory extends NativeAnomalySubtypeProcessor.Factory<LogVolumeSubtypeProcessor> {
        @Override
        LogVolumeSubtypeProcessor create(EventDefinition eventDefinition);
    }
}
