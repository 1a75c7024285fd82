/*
 * Runs one aggregation search for a native anomaly definition and reads feature values out of its
 * rows. The feature function turns the feature field into a single series; the search covers the
 * config's streams, categories and filters over an absolute from–to range. aggregate reads one
 * total, while aggregateByEntity groups by a category field and yields one value per key. Both
 * also return the event source streams and the state gathered by the injected event query
 * modifiers, which add search types to each search and later pull data from its additional
 * results.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.EventStreamService;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorParameters;
import org.zennoren.events.processor.aggregation.AggregationKeyResult;
import org.zennoren.events.processor.aggregation.AggregationResult;
import org.zennoren.events.processor.aggregation.AggregationSearch;
import org.zennoren.events.processor.aggregation.EventQuerySearchTypeSupplier;
import org.zennoren.plugins.rcf.processor.FeatureFunction;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

/**
 * Computes the feature value a thresholded RCF detector is fed: one metric (the feature function
 * over the feature field) over the messages of a time range, either in total or per value of a
 * category field.
 */
public class RcfAggregationService {
    private final AggregationSearch.Factory aggregationSearchFactory;
    private final EventStreamService eventStreamService;
    /**
     * Each modifier both adds search types to every search and contributes entries to the modifier
     * state of every returned aggregation.
     */
    private final Set<EventQuerySearchTypeSupplier> eventQueryModifiers;

    @Inject
    public RcfAggregationService(AggregationSearch.Factory aggregationSearchFactory,
                                 EventStreamService eventStreamService,
                                 Set<EventQuerySearchTypeSupplier> eventQueryModifiers) {
        this.aggregationSearchFactory = aggregationSearchFactory;
        this.eventStreamService = eventStreamService;
        this.eventQueryModifiers = eventQueryModifiers;
    }

    /**
     * The feature value over all messages of the range; an empty value when no message matched.
     */
    public Aggregation aggregate(NativeAnomalyEventProcessorConfig config,
                                 EventDefinition eventDefinition,
                                 String featureField,
                                 FeatureFunction featureFunction,
                                 @Nullable String query,
                                 DateTime from,
                                 DateTime to) throws EventProcessorException {
        // The same series object is sent with the search and later used to find its value in the
        // rows by id.
        final SeriesSpec series = featureFunction.build(featureField);
        // An empty group-by list asks for ungrouped rows, so normally there is a single row
        // holding the total.
        final AggregationResult result = search(config, eventDefinition, series, query, List.of(), from, to);
        // Rows whose value is missing, NaN or infinite are skipped and the first usable one wins;
        // if none is left the value is empty rather than 0.
        final OptionalDouble value = result.keyResults().stream()
                .map(keyResult -> seriesValue(keyResult, series))
                .filter(OptionalDouble::isPresent)
                .findFirst()
                .orElse(OptionalDouble.empty());
        // A null entity marks the total over all messages.
        return new Aggregation(null, value, sourceStreams(config, result), modifierState(result));
    }

    /**
     * One feature value per value of the category field; entities without a value are left out.
     */
    public List<Aggregation> aggregateByEntity(NativeAnomalyEventProcessorConfig config,
                                               EventDefinition eventDefinition,
                                               String featureField,
                                               FeatureFunction featureFunction,
                                               @Nullable String query,
                                               String categoryField,
                                               DateTime from,
                                               DateTime to) throws EventProcessorException {
        final SeriesSpec series = featureFunction.build(featureField);
        // Grouping by exactly one field means each row's key has its value at index 0.
        final AggregationResult result = search(config, eventDefinition, series, query, List.of(categoryField), from, to);
        // Computed once and shared by every aggregation of this call.
        final Set<String> sourceStreams = sourceStreams(config, result);
        final Map<String, Object> modifierState = modifierState(result);
        // Rows with an empty key or a null first element are dropped, then rows without a finite
        // value; order follows the search rows. For example, rows alice with 12 and bob with NaN
        // give one Aggregation, alice with 12.
        return result.keyResults().stream()
                .filter(keyResult -> !keyResult.key().isEmpty() && keyResult.key().getFirst() != null)
                .map(keyResult -> new Aggregation(keyResult.key().getFirst(), seriesValue(keyResult, series),
                        sourceStreams, modifierState))
                .filter(aggregation -> aggregation.value().isPresent())
                .toList();
    }

    private AggregationResult search(NativeAnomalyEventProcessorConfig config,
                                     EventDefinition eventDefinition,
                                     SeriesSpec series,
                                     @Nullable String query,
                                     List<String> groupBy,
                                     DateTime from,
                                     DateTime to) throws EventProcessorException {
        // A null query becomes an empty string and others are trimmed. searchWithinMs is the range
        // width with a floor of 1 ms, so to equal to or before from still gives a positive window;
        // from 10:00 to 10:05 gives 300000.
        final AggregationEventProcessorConfig aggregationConfig = AggregationEventProcessorConfig.builder()
                .query(query == null ? "" : query.trim())
                .filters(config.filters())
                .streams(config.streams())
                .streamCategories(config.streamCategories())
                .groupBy(groupBy)
                .series(List.of(series))
                .searchWithinMs(Math.max(1, to.getMillis() - from.getMillis()))
                .executeEveryMs(config.executeEveryMs())
                .build();
        // The absolute from–to range set here is the range the search covers.
        final AggregationEventProcessorParameters parameters = AggregationEventProcessorParameters.builder()
                .timerange(AbsoluteRange.create(from, to))
                .streams(config.streams())
                .build();
        // Gathers the extra search types of each modifier for this definition into one list.
        final List<SearchType> additionalSearchTypes = eventQueryModifiers.stream()
                .flatMap(modifier -> modifier.additionalSearchTypes(eventDefinition).stream())
                .toList();
        // Runs at once as a user named after the definition id with the UTC time zone.
        return aggregationSearchFactory.create(aggregationConfig, parameters,
                new AggregationSearch.User("rcf-processor-" + eventDefinition.id(), DateTimeZone.UTC),
                eventDefinition, additionalSearchTypes).doSearch();
    }

    /**
     * The value of the series in the row; empty when the row has none or it is not a number.
     */
    private static OptionalDouble seriesValue(AggregationKeyResult keyResult, SeriesSpec series) {
        // Matches by series id, not position; the first matching value that is finite is returned,
        // and NaN or infinity gives an empty result.
        return keyResult.seriesValues().stream()
                .filter(seriesValue -> series.id().equals(seriesValue.series().id()))
                .mapToDouble(seriesValue -> seriesValue.value())
                .filter(value -> !Double.isNaN(value) && !Double.isInfinite(value))
                .findFirst();
    }

    /**
     * Combines the configured streams with the streams the result reports.
     */
    private Set<String> sourceStreams(NativeAnomalyEventProcessorConfig config, AggregationResult result) {
        return eventStreamService.buildEventSourceStreams(config.streams(), result.sourceStreams());
    }

    /**
     * Merges every modifier's map into one unmodifiable map; Collectors.toUnmodifiableMap throws
     * IllegalStateException if two modifiers return the same key, and NullPointerException on a
     * null key or value.
     */
    private Map<String, Object> modifierState(AggregationResult result) {
        return eventQueryModifiers.stream()
                .flatMap(modifier -> modifier.eventModifierData(result.additionalResults()).entrySet().stream())
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * The feature value of one run (of one entity, or of all messages when entity is null), the
     * streams the messages came from, and the state for the event modifiers.
     */
    public record Aggregation(@Nullable String entity,
                              OptionalDouble value,
                              Set<String> sourceStreams,
                              Map<String, Object> eventModifierState) {
    }
}
