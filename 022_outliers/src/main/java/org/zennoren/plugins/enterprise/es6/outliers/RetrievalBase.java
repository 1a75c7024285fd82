/*
 * Runs paged Elasticsearch composite-aggregation searches and turns each metric aggregation type
 * into a sub-aggregation builder and back into a double. runCommand returns a lazy iterator. Each
 * next() builds a search with createSearch and retrieveIndices, executes it through JestUtils, and
 * keeps the after-key that the subclass's extractCompositeAggregation exposes, so the next call
 * resumes from there. Subclasses decide where the composite sits in a result. They pair
 * createMetricAggregation when building a query with extractValue when reading buckets, using the
 * same aggName and type.
 */
package org.zennoren.plugins.enterprise.es6.outliers;

import com.google.common.base.Strings;

import io.searchbox.client.JestClient;
import io.searchbox.core.Search;
import io.searchbox.core.SearchResult;
import io.searchbox.core.search.aggregation.AvgAggregation;
import io.searchbox.core.search.aggregation.CardinalityAggregation;
import io.searchbox.core.search.aggregation.CompositeAggregation;
import io.searchbox.core.search.aggregation.ExtendedStatsAggregation;
import io.searchbox.core.search.aggregation.MaxAggregation;
import io.searchbox.core.search.aggregation.MinAggregation;
import io.searchbox.core.search.aggregation.SumAggregation;
import io.searchbox.core.search.aggregation.ValueCountAggregation;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.zennoren.plugins.views.search.elasticsearch.IndexLookup;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.index.query.QueryBuilders;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.AggregationBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.AggregationBuilders;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.builder.SearchSourceBuilder;
import org.zennoren.storage.elasticsearch6.jest.JestUtils;

public abstract class RetrievalBase {

    /**
     * Protected so that subclasses can share one composite page size.
     */
    protected static final int COMPOSITE_BUCKETS_SIZE = 5_000;

    private final IndexLookup indexLookup;
    private final JestClient client;

    public RetrievalBase(JestClient client, IndexLookup indexLookup) {
        this.client = client;
        this.indexLookup = indexLookup;
    }

    // Pages through the composite aggregation: each call fetches the page after the previous
    // result's after-key, until no after-key is returned.
    protected Iterator<SearchResult> runCommand(RetrieveMetricsCommand command, CompositeAggregationBuilder aggregationBuilder) {

        return new Iterator<SearchResult>() {
            // Null means there is no resume point: the first request sends null and starts from
            // the beginning, and a null after-key from a response ends the iteration.
            Map<String, Object> aggregateAfter = null;
            // Needed because aggregateAfter also starts as null; without this flag hasNext would
            // be false before any request was sent.
            boolean initialRequest = true;

            @Override
            public boolean hasNext() {
                return initialRequest || aggregateAfter != null;
            }

            @Override
            public SearchResult next() {

                // Calling next() after the iterator is exhausted throws NoSuchElementException
                // instead of repeating the last request.
                if (hasNext()) {
                    // Cleared before the request runs. If the first execute throws, hasNext is
                    // false afterwards because aggregateAfter is still null.
                    initialRequest = false;
                    final Search searchRequest = createSearchRequest(command, aggregationBuilder, aggregateAfter);
                    final SearchResult result = JestUtils.execute(client, searchRequest, () -> "Unable to retrieve results for baseline creation!");
                    // Each page's after-key drives the next request, so pages are fetched strictly
                    // in order and one at a time.
                    aggregateAfter = extractAggregateAfter(result);
                    return result;
                } else {
                    throw new NoSuchElementException();
                }
            }
        };
    }

    private Map<String, Object> extractAggregateAfter(SearchResult result) {
        final CompositeAggregation composite = extractCompositeAggregation(result);
        return composite.afterKey();
    }

    /**
     * Subclasses locate their composite aggregation inside a response; the after-key read from it
     * controls paging.
     */
    abstract CompositeAggregation extractCompositeAggregation(SearchResult result);

    private Search createSearchRequest(RetrieveMetricsCommand command, CompositeAggregationBuilder composite, Map<String, Object> aggregateAfter) {
        final SearchSourceBuilder searchSourceBuilder = createSearch(command, composite, aggregateAfter);
        final Set<String> indices = retrieveIndices(command);
        // All indices go into one comma-joined target, for example {"a","b"} becomes "a,b", so a
        // page is a single request across them.
        return new Search.Builder(searchSourceBuilder.toString()).addIndex(String.join(",", indices)).build();
    }

    private Set<String> retrieveIndices(RetrieveMetricsCommand command) {
        // Resolves the indices holding the command's streams within its time range; the same range
        // also filters documents in the query.
        return indexLookup.indexNamesForStreamsInTimeRange(command.streams(), command.timerange());
    }

    private SearchSourceBuilder createSearch(RetrieveMetricsCommand command, CompositeAggregationBuilder composite, Map<String, Object> aggregateAfter) {
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        final String queryString = normalizeQueryString(command.query());

        // Size 0 returns no hits, only aggregation results.
        searchSourceBuilder.size(0);
        // Both clauses are must, so a document counts only if it matches the query string and
        // falls inside the time range.
        searchSourceBuilder.query(QueryBuilders.boolQuery()
                .must(QueryBuilders.queryStringQuery(queryString))
                .must(TimeRangeQueryFactory.create(command.timerange())));

        // Sets the after-key on the caller's builder before adding it, so the same builder is
        // reused for every page.
        searchSourceBuilder.aggregation(composite.aggregateAfter(aggregateAfter));

        return searchSourceBuilder;
    }

    private String normalizeQueryString(String query) {
        // A null or empty query becomes "*", matching everything; any other query, such as
        // "source:web", is passed unchanged.
        return Strings.isNullOrEmpty(query) ? "*" : query;
    }

    /**
     * Returns no builder for count, so count adds nothing here; extractValue still reads a
     * ValueCountAggregation named aggName for count. metricField may be null and is only ignored
     * in the count case.
     */
    protected Optional<AggregationBuilder> createMetricAggregation(CreateAggregationCommand.AggregationType aggregationType, String aggName, @Nullable String metricField) {
        switch (aggregationType) {
            case count:
                return Optional.empty();
            case distinctcount:
                return Optional.of(AggregationBuilders.cardinality(aggName).field(metricField));
            case max:
                return Optional.of(AggregationBuilders.max(aggName).field(metricField));
            case avg:
                return Optional.of(AggregationBuilders.avg(aggName).field(metricField));
            case min:
                return Optional.of(AggregationBuilders.min(aggName).field(metricField));
            case stddev:
                return Optional.of(AggregationBuilders.extendedStats(aggName).field(metricField));
            case sum:
                return Optional.of(AggregationBuilders.sum(aggName).field(metricField));
            default:
                throw new IllegalStateException("Invalid aggregation type: " + aggregationType);
        }
    }

    /**
     * aggName and aggregationType must match what was built for the bucket, because the result is
     * read as the class tied to that type. Integral results such as cardinality are widened to
     * double. stddev takes the standard deviation out of extended stats.
     */
    protected double extractValue(CompositeAggregation.Entry bucket, String aggName, CreateAggregationCommand.AggregationType aggregationType) {
        switch (aggregationType) {
            case count:
                return bucket.getAggregation(aggName, ValueCountAggregation.class).getValueCount();
            case distinctcount:
                return bucket.getAggregation(aggName, CardinalityAggregation.class).getCardinality();
            case max:
                return bucket.getAggregation(aggName, MaxAggregation.class).getMax();
            case avg:
                return bucket.getAggregation(aggName, AvgAggregation.class).getAvg();
            case min:
                return bucket.getAggregation(aggName, MinAggregation.class).getMin();
            case stddev:
                return bucket.getAggregation(aggName, ExtendedStatsAggregation.class).getStdDeviation();
            case sum:
                return bucket.getAggregation(aggName, SumAggregation.class).getSum();
            default:
                throw new IllegalStateException("Invalid aggregation type: " + aggregationType);
        }
    }
}
