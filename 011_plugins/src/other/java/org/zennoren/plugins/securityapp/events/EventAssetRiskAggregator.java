/*
 * Computes, for each of a set of assets, the highest raw risk score among events that reference
 * it, leaving out a given list of event ids. aggregate turns the id lists into a query string with
 * buildQuery. doAggregate then builds a one-query search with a values pivot over
 * associated_assets and a Max series on scores.raw_risk, runs it synchronously as the given user,
 * and maps each result row to an asset id and an optional maximum. Search errors, an unexpected
 * result type and validation failures all give an empty map rather than an exception.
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.zennoren.plugins.views.search.searchtypes.pivot.BucketSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.Values;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Max;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventAssetRiskAggregator {
    private static final Logger LOG = LoggerFactory.getLogger(EventAssetRiskAggregator.class);
    private static final String QUERY_ID = "security_event_close_asset_query";
    private static final String PIVOT_ID = "security_event_close_asset_pivot";
    private static final String TIMER_NAME = "assetMaxRiskAggregationTime";
    private final SearchExecutor searchExecutor;
    /**
     * Upper limit on asset buckets in the pivot; assets beyond it do not appear in the returned
     * map.
     */
    private final int maxBuckets;
    /**
     * Registered under this class's name plus TIMER_NAME; it measures only the search execution,
     * not building the search or mapping the results.
     */
    private final Timer aggregationTimer;

    @Inject
    public EventAssetRiskAggregator(SearchExecutor searchExecutor, MetricRegistry metricRegistry, @Named("assets_max_asset_buckets_close_flow") int maxBuckets) {
        this.searchExecutor = searchExecutor;
        this.aggregationTimer = metricRegistry.timer(MetricRegistry.name(getClass(), TIMER_NAME));
        this.maxBuckets = maxBuckets;
    }

    /**
     * Returns a map from asset id to that asset's maximum raw risk score. buildQuery runs here,
     * outside doAggregate's try block, so an empty asset list reaches the caller as
     * IllegalArgumentException instead of an empty map.
     */
    public Map<String, Optional<Double>> aggregate(SearchUser searchUser, DateTime fromDate, List<String> eventIdsToExclude, List<String> associatedAssetIds) {
        String query = buildQuery(eventIdsToExclude, associatedAssetIds);
        return doAggregate(searchUser, query, fromDate);
    }

    private Map<String, Optional<Double>> doAggregate(SearchUser searchUser, String query, DateTime fromDate) {
        LOG.debug("Preparing to execute aggregation.");
        try {
            final Search search = buildEventsAggregationSearch(fromDate, query);
            final SearchJob searchJob;
            // Only the synchronous execution is timed, and try-with-resources closes the context
            // even if executeSync throws.
            try (final Timer.Context ignored = aggregationTimer.time()) {
                searchJob = searchExecutor.executeSync(search, searchUser, ExecutionState.empty());
            }
            var searchJobDTO = SearchJobDTO.fromSearchJob(searchJob);
            // Results are looked up by the fixed ids the search was built with, so QUERY_ID and
            // PIVOT_ID must match the ids used in buildEventsAggregationSearch.
            var queryResult = searchJobDTO.results().get(QUERY_ID);
            var errors = queryResult.errors();
            if (errors != null && !errors.isEmpty()) {
                LOG.error("An error occurred while executing aggregation: {}", errors.stream().map(SearchError::description).collect(Collectors.joining(", ")));
                return Collections.emptyMap();
            }
            var aggregationResult = queryResult.searchTypes().get(PIVOT_ID);
            if (aggregationResult instanceof PivotResult) {
                PivotResult pivotResult = (PivotResult) aggregationResult;
                // With a single row group each row key holds just the asset id, so key().get(0)
                // becomes the map key and extractValue supplies the Optional value.
                return pivotResult.rows().stream()
                        .map(r -> new AbstractMap.SimpleEntry<>(r.key().get(0), extractValue(r)))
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
     * Takes the first series value of a row, which is the Max of scores.raw_risk; a missing value
     * or one that is not a Double yields Optional.empty().
     */
    private static Optional<Double> extractValue(PivotResult.Row r) {
        return r.values()
                .stream()
                .findFirst()
                .map(PivotResult.Value::value)
                .filter(v -> v instanceof Double)
                .map(v -> (Double) v);
    }

    /**
     * The time range runs from fromDate to the current UTC time, and rollup is off so only
     * per-asset rows come back. The fixed stream id is attached only to queries that carry no
     * streams of their own.
     */
    private Search buildEventsAggregationSearch(DateTime fromDate, String queryString) {
        Values bucketSpec = Values.builder()
                .field("associated_assets")
                .type("values")
                .limit(maxBuckets)
                .build();

        final Pivot.Builder pivotBuilder = Pivot.builder()
                .id(PIVOT_ID)
                .rollup(false)
                .rowGroups(bucketSpec)
                .series(Collections.singletonList(
                        Max.builder()
                                .field("scores.raw_risk")
                                .build()
                ));

        final Query query = Query.builder()
                .id(QUERY_ID)
                .searchTypes(Set.of(pivotBuilder.build()))
                .query(ElasticsearchQueryString.ofNullable(queryString))
                .timerange(AbsoluteRange.create(fromDate, DateTime.now(DateTimeZone.UTC)))
                .build();

        return Search.builder()
                .queries(ImmutableSet.of(query))
                .build()
                .addStreamsToQueriesWithoutStreams(() -> Collections.singleton("000000000000000000000002"));
    }

    /**
     * Builds an OR of associated_assets terms in parentheses, followed by AND NOT over the
     * excluded ids when there are any. For example, assets [a1, a2] and excluded [e1] give
     * (associated_assets:a1 OR associated_assets:a2) AND NOT (id:e1). An empty asset list fails
     * the precondition with IllegalArgumentException, and ids are inserted as given.
     */
    static String buildQuery(List<String> eventIdsToExclude, List<String> associatedAssetIds) {
        Preconditions.checkArgument(!associatedAssetIds.isEmpty(), "Associated asset ids cannot be empty.");

        String eventIdsFragment = "";

        // With no excluded ids the fragment stays empty, so the result is just the parenthesised
        // asset clause.
        if (!eventIdsToExclude.isEmpty()) {
            eventIdsFragment = " AND NOT (" + eventIdsToExclude.stream().map(id -> "id:" + id).collect(Collectors.joining(" OR ")) + ")";
        }

        String assetIdsFragment = associatedAssetIds.stream().map(id -> "associated_assets:" + id).collect(Collectors.joining(" OR "));

        return StringUtils.f("(%s)%s", assetIdsFragment, eventIdsFragment);
    }
}
