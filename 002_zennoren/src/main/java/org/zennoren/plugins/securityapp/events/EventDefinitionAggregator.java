/*
 * Builds a search with one query and one pivot that groups events by the values of the requested
 * field, limited to the default events stream and to the range from fromDate to now in UTC. It
 * runs the search synchronously as the given user and reads the row keys back out. Permission is
 * checked before anything is built. A missing query result, query errors or a pivot result of
 * another type all end in an empty set, so a caller can tell "no values" from a failed search only
 * through the error log.
 */
package org.zennoren.plugins.securityapp.events;

import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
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
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.Values;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.shared.rest.exceptions.MissingStreamPermissionException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the distinct values of one field of the stored events since a date (for example the event
 * definition ids for a filter list), with one values grouping over the events stream.
 */
public class EventDefinitionAggregator {
    private static final Logger LOG = LoggerFactory.getLogger(EventDefinitionAggregator.class);

    /**
     * The query and pivot are built with these ids and their results are looked up by the same ids
     * after execution, so both uses must stay in step.
     */
    private static final String QUERY_ID = "security_event_field_values_query";
    private static final String PIVOT_ID = "security_event_field_values_pivot";

    private final SearchExecutor searchExecutor;
    /**
     * Caps how many distinct values the grouping returns, so a result holding exactly maxBuckets
     * values may not be complete.
     */
    private final int maxBuckets;

    @Inject
    public EventDefinitionAggregator(SearchExecutor searchExecutor,
                                     @Named("assets_max_asset_buckets_close_flow") int maxBuckets) {
        this.searchExecutor = searchExecutor;
        this.maxBuckets = maxBuckets;
    }

    /**
     * The values of the field in events from fromDate until now. A user who may not read the events
     * stream gets MissingStreamPermissionException; a failed search gives an empty set.
     */
    public Set<String> aggregate(SearchUser searchUser, DateTime fromDate, String field) {
        // Checked first, so a user without access gets an exception instead of an empty set that
        // would look like "no values".
        if (!searchUser.canReadStream(Stream.DEFAULT_EVENTS_STREAM_ID)) {
            throw new MissingStreamPermissionException("Missing permission to read the events stream",
                    Set.of(Stream.DEFAULT_EVENTS_STREAM_ID));
        }
        final Values bucketSpec = Values.builder().field(field).type("values").limit(maxBuckets).skipEmptyValues().build();
        // Rollup is off and there are no series, so each row carries only its grouping key, and
        // the first element of that key is the field value read below.
        final Pivot pivot = Pivot.builder().id(PIVOT_ID).rollup(false).rowGroups(bucketSpec).series(List.of()).build();
        final Query query = Query.builder()
                .id(QUERY_ID)
                .searchTypes(Set.of(pivot))
                .query(ElasticsearchQueryString.ofNullable(""))
                .timerange(AbsoluteRange.create(fromDate, DateTime.now(DateTimeZone.UTC)))
                .build();
        // Streams are added only to queries that have none; the single query here has none, so it
        // is pinned to the events stream.
        final Search search = Search.builder()
                .queries(ImmutableSet.of(query))
                .build()
                .addStreamsToQueriesWithoutStreams(() -> Collections.singleton(Stream.DEFAULT_EVENTS_STREAM_ID));

        final SearchJob searchJob = searchExecutor.executeSync(search, searchUser, ExecutionState.empty());
        // Results are keyed by query id; null means the job holds no result for this query.
        final QueryResult queryResult = SearchJobDTO.fromSearchJob(searchJob).results().get(QUERY_ID);
        if (queryResult == null) {
            return Set.of();
        }
        // All error descriptions are joined with ", " into one log line, and the method returns an
        // empty set instead of throwing.
        if (queryResult.errors() != null && !queryResult.errors().isEmpty()) {
            LOG.error("An error occurred while aggregating the values of event field <{}>: {}", field,
                    queryResult.errors().stream().map(SearchError::description).collect(Collectors.joining(", ")));
            return Set.of();
        }
        final SearchType.Result result = queryResult.searchTypes().get(PIVOT_ID);
        // A null or non-pivot result fails the pattern match and falls through to the empty set.
        if (result instanceof PivotResult pivotResult) {
            // Rows with an empty key are skipped, and a null first key element becomes null
            // through Objects.toString(x, null) and is then dropped; for example keys ["a"], []
            // and [null] give {"a"}.
            return pivotResult.rows().stream()
                    .filter(row -> !row.key().isEmpty())
                    .map(row -> Objects.toString(row.key().get(0), null))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        }
        return Set.of();
    }
}
