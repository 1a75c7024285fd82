/*
 * Looks up stored events that reference the given assets and works out, for each asset, the
 * highest raw risk score and the number of distinct event definitions. The public entry point
 * first turns the asset and excluded-event ids into a Lucene query string, then builds a search
 * with one query holding one pivot and runs it synchronously under a metrics timer. The pivot rows
 * are converted one by one into a map keyed by asset id. Search errors, an unexpected result type
 * and the caught exceptions all end in an empty map instead of an exception.
 */
package org.zennoren.plugins.securityapp.events;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.validation.ValidationException;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.elasticsearch.ElasticsearchQueryString;
import org.zennoren.plugins.views.search.engine.SearchExecutor;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.rest.SearchJobDTO;
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.Values;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Cardinality;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Max;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventAssetRiskAggregator {
    private static final Logger LOG = LoggerFactory.getLogger(EventAssetRiskAggregator.class);

    /**
     * These ids tie the built search to result lookup: buildEventsAggregationSearch assigns them
     * and doAggregate reads results back by the same keys, so both sides must change together.
     */
    private static final String QUERY_ID = "security_event_close_asset_query";
    private static final String PIVOT_ID = "security_event_close_asset_pivot";

    private static final String TIMER_NAME = "assetMaxRiskAggregationTime";
    private final SearchExecutor searchExecutor;
    /**
     * Injected from a named setting and used as the limit of the asset bucket spec, so it caps how
     * many assets the search can report.
     */
    private final int maxBuckets;
    private final Timer aggregationTimer;

    @Inject
    public EventAssetRiskAggregator(SearchExecutor searchExecutor,
                                    MetricRegistry metricRegistry,
                                    @Named("assets_max_asset_buckets_close_flow") int maxBuckets) {
        this.searchExecutor = searchExecutor;
        // The timer is registered under this class's name plus TIMER_NAME, so every instance
        // records into the same metric.
        aggregationTimer = metricRegistry.timer(MetricRegistry.name(getClass(), TIMER_NAME));
        this.maxBuckets = maxBuckets;
    }

    /**
     * Aggregate existing events to obtain the maximum risk score for each asset id
     *
     * @return a Map for assetId -> aggregation result
     */
    public Map<String, AggregationResult> aggregate(SearchUser searchUser,
                                                    DateTime fromDate,
                                                    List<String> eventIdsToExclude,
                                                    List<String> associatedAssetIds) {
        // buildQuery's IllegalArgumentException for an empty asset list is raised here, outside
        // doAggregate's try block, so it reaches the caller.
        final String query = buildQuery(eventIdsToExclude, associatedAssetIds);
        return doAggregate(searchUser, query, fromDate);
    }

    private Map<String, AggregationResult> doAggregate(SearchUser searchUser, String query, DateTime fromDate) {
        LOG.debug("Preparing to execute aggregation.");

        try {
            final Search search = buildEventsAggregationSearch(fromDate, query);
            final SearchJob searchJob;
            // Only the search execution is timed; building the search and reading the results are
            // outside the measured span.
            try (final Timer.Context ignored = aggregationTimer.time()) {
                searchJob = searchExecutor.executeSync(search, searchUser, ExecutionState.empty());
            }
            final SearchJobDTO searchJobDTO = SearchJobDTO.fromSearchJob(searchJob);
            final QueryResult queryResult = searchJobDTO.results().get(QUERY_ID);
            final var errors = queryResult.errors();
            // Any reported search error discards the whole result, so callers never get a partial
            // map.
            if (errors != null && !errors.isEmpty()) {
                final String message = errors.stream()
                        .map(SearchError::description)
                        .collect(Collectors.joining(", "));
                LOG.error("An error occurred while executing aggregation: {}", message);
                return Collections.emptyMap();
            }
            final SearchType.Result aggregationResult = queryResult.searchTypes().get(PIVOT_ID);
            if (aggregationResult instanceof PivotResult) {
                final PivotResult pivotResult = (PivotResult) aggregationResult;

                // Rows that extractValues rejects come back as null and are dropped here; each
                // remaining row becomes one assetId to result entry.
                return pivotResult.rows().stream()
                        .map(EventAssetRiskAggregator::extractValues)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
            } else {
                LOG.error("Unexpected aggregation result type: {}", aggregationResult.name());
                return Collections.emptyMap();
            }
        } catch (IllegalArgumentException | ValidationException ex) {
            LOG.error("An error occurred while performing event risk score aggregation.", ex);
            return Collections.emptyMap();
        }
    }

    /**
     * Extract the max riskScore and the eventDefinitionsCount from the pivot's row.
     */
    private static AbstractMap.SimpleEntry<String, AggregationResult> extractValues(PivotResult.Row row) {
        // A row must carry exactly the two series values, in the order the pivot declares them:
        // max risk first, then the cardinality.
        if (row.values().size() != 2) {
            LOG.warn("Expected 2 values in aggregation result, but received [{}].", row.values().size());
            return null;
        }

        // With a single row group, the first key element is the asset id bucket value.
        final String assetId = row.key().get(0);
        if (StringUtils.isEmpty(assetId)) {
            LOG.warn("Expected an asset ID to be returned.");
            return null;
        }

        // The score is the first Double among the values, which is normally the max series. If
        // none is present, it falls back to 0.0 below.
        final Optional<Double> riskScore = row.values().stream()
                .map(PivotResult.Value::value)
                .filter(v -> v instanceof Double)
                .map(d -> (Double)d)
                .findFirst();
        if (riskScore.isEmpty()) {
            LOG.warn("Expected risk score to be returned.");
        }

        // Skipping the first value makes the count come only from the second slot and only if it
        // is a Long. Example: values [42.5, 3] give (42.5, 3), while [42.5, 3.0] give (42.5, 0)
        // because 3.0 is not a Long.
        final Optional<Long> eventDefinitionsCount = row.values().stream()
                .skip(1)
                .map(PivotResult.Value::value)
                .filter(v -> v instanceof Long)
                .map(d -> (Long)d)
                .findFirst();
        if (eventDefinitionsCount.isEmpty()) {
            LOG.warn("Expected an event definition count to be returned.");
        }

        return new AbstractMap.SimpleEntry<>(assetId, new AggregationResult(riskScore.orElse(0d), eventDefinitionsCount.orElse(0L)));
    }


    /**
     * Build the search query used to perform aggregation. Note buckets identified using Pivot's 'values' specification will be dropped after reaching the 'limit'
     * set in this specification.
     *
     */
    private Search buildEventsAggregationSearch(DateTime fromDate, String queryString) {

        // One bucket per associated_assets value, with empty values skipped and at most maxBuckets
        // buckets.
        final Values bucketSpec =
                Values.builder().field("associated_assets").type("values").limit(maxBuckets).skipEmptyValues().build();

        // With rollup off, rows come from the asset buckets only; the series order here fixes the
        // value order that extractValues depends on.
        final Pivot.Builder pivotBuilder = Pivot.builder()
                .id(PIVOT_ID).rollup(false).rowGroups(bucketSpec)
                .series(List.of(
                        Max.builder()
                                .field("scores.raw_risk")
                                .build(),
                        Cardinality.builder().field("event_definition_id").build()
                )
        );

        final Query query = Query.builder()
                .id(QUERY_ID)
                .searchTypes(Set.of(pivotBuilder.build()))
                .query(ElasticsearchQueryString.ofNullable(queryString))
                .timerange(AbsoluteRange.create(fromDate, DateTime.now(DateTimeZone.UTC)))
                .build();

        // The fixed stream id is attached only to queries that have no streams, which here is the
        // single query built above.
        return Search.builder()
                .queries(ImmutableSet.of(query))
                .build()
                .addStreamsToQueriesWithoutStreams(() -> Collections.singleton("000000000000000000000002"));
    }

    /**
     * Build a lucene query to identify the events we want to aggregate using Elasticsearch, grouping by
     * 'associated_assets'.
     */
    static String buildQuery(List<String> eventIdsToExclude, List<String> associatedAssetIds) {
        // An empty asset list is rejected with IllegalArgumentException, since the asset clause
        // would otherwise be empty.
        Preconditions.checkArgument(!associatedAssetIds.isEmpty(), "Associated asset ids cannot be empty.");

        // Example: excluded [e1, e2] and assets [a1, a2] give "(associated_assets:a1 OR
        // associated_assets:a2) AND NOT (id:e1 OR id:e2)". With no exclusions, only the bracketed
        // asset clause remains.
        String eventIdsFragment = "";
        if (!eventIdsToExclude.isEmpty()) {
            eventIdsFragment = " AND NOT (" + eventIdsToExclude.stream()
                    .map(id -> "id:" + id)
                    .collect(Collectors.joining(" OR ")) + ")";
        }

        final String assetIdsFragment = associatedAssetIds.stream()
                .map(id -> "associated_assets:" + id)
                .collect(Collectors.joining(" OR "));

        return org.graylog2.shared.utilities.StringUtils.f("(%s)%s", assetIdsFragment, eventIdsFragment);
    }

    /**
     * Fields missing from a pivot row arrive here as 0.0 and 0, never null, because extractValues
     * supplies those defaults.
     */
    public record AggregationResult(Double riskScore, Long eventDefinitionCount) {
    }

}
