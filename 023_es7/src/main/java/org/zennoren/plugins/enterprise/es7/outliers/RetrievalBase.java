/*
 * Pages through Elasticsearch composite aggregation results for a metrics retrieval, and maps
 * metric types to aggregation builders and back to numbers. runCommand returns a lazy iterator.
 * Each next() builds a search limited to the indices covering the command's streams and time
 * range, runs it, and keeps the composite after-key read by the subclass's
 * extractCompositeAggregation, so the following call resumes from there. Subclasses decide where
 * the composite aggregation sits in a response. createMetricAggregation and extractValue are
 * matched case by case on the aggregation type, so each value is read back with the class it was
 * built with.
 */
package org.zennoren.plugins.enterprise.es7.outliers;

import com.google.common.base.Strings;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.zennoren.plugins.views.search.elasticsearch.IndexLookup;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.action.search.SearchRequest;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.action.search.SearchResponse;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.index.query.QueryBuilders;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.Aggregation;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.AggregationBuilders;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.metrics.Avg;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.metrics.Cardinality;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.metrics.ExtendedStats;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.metrics.Max;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.metrics.Min;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.metrics.Sum;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.metrics.ValueCount;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.support.ValuesSourceAggregationBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.builder.SearchSourceBuilder;
import org.zennoren.storage.elasticsearch7.ElasticsearchClient;
import org.zennoren.storage.elasticsearch7.TimeRangeQueryFactory;

public abstract class RetrievalBase {


    private final IndexLookup indexLookup;
    private final ElasticsearchClient client;
    /**
     * Number of composite buckets requested at a time.
     */
    protected static final int COMPOSITE_BUCKETS_SIZE = 5_000;


    public RetrievalBase(ElasticsearchClient client, IndexLookup indexLookup) {
        this.client = client;
        this.indexLookup = indexLookup;
    }

    /**
     * No request is sent until next() is called. The same aggregationBuilder is given the current
     * after-key on every page, so pages of one iteration share and update that builder.
     */
    protected Iterator<SearchResponse> runCommand(RetrieveMetricsCommand command, CompositeAggregationBuilder aggregationBuilder) {
        return new Iterator<SearchResponse>() {
            // Null asks for the first page. It becomes null again when a response carries no
            // after-key, and that ends the iteration.
            Map<String, Object> aggregateAfter = null;
            // Ensures the first request is sent even though no after-key exists yet.
            boolean initialRequest = true;

            @Override
            public boolean hasNext() {
                // Trace: before any call this is true. After a page whose after-key is {host: "a"}
                // it is still true. After a page with a null after-key it is false.
                return initialRequest || aggregateAfter != null;
            }

            @Override
            public SearchResponse next() {
                if (hasNext()) {
                    // This is cleared before the search. If the first search throws,
                    // aggregateAfter is still null and hasNext() turns false. If a later page
                    // throws, the old after-key remains and the next call repeats that page.
                    initialRequest = false;
                    SearchRequest searchRequest = createSearchRequest(command, aggregationBuilder, aggregateAfter);
                    SearchResponse result = client.search(searchRequest, "Unable to retrieve results for baseline creation!");
                    // The after-key of this response decides whether there is a next page and
                    // where it starts.
                    aggregateAfter = extractAggregateAfter(result);
                    return result;
                }
                throw new NoSuchElementException();
            }
        };
    }


    private Map<String, Object> extractAggregateAfter(SearchResponse result) {
        CompositeAggregation composite = extractCompositeAggregation(result);
        return composite.afterKey();
    }


    /**
     * Must return the composite aggregation from a response, found by the subclass's own
     * aggregation nesting. Its afterKey() drives the paging.
     */
    abstract CompositeAggregation extractCompositeAggregation(SearchResponse response);


    private SearchRequest createSearchRequest(RetrieveMetricsCommand command, CompositeAggregationBuilder aggregationBuilder, Map<String, Object> aggregateAfter) {
        SearchSourceBuilder searchSourceBuilder = createSearch(command, aggregationBuilder, aggregateAfter);

        String[] indices = retrieveIndices(command);

        return new SearchRequest(indices, searchSourceBuilder);
    }

    /**
     * Index names are looked up again for each page, using the command's streams and time range.
     */
    private String[] retrieveIndices(RetrieveMetricsCommand command) {
        Set<String> streamIds = indexLookup.indexNamesForStreamsInTimeRange(command.streams(), command.timerange());
        return streamIds.toArray(new String[0]);
    }


    private SearchSourceBuilder createSearch(RetrieveMetricsCommand command, CompositeAggregationBuilder aggregationBuilder, Map<String, Object> aggregateAfter) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        String queryString = normalizeQueryString(command.query());
        // Zero hits are requested, so the response carries only aggregations.
        searchSourceBuilder.size(0);
        // Documents must match both the query string and the command's time range.
        searchSourceBuilder.query(QueryBuilders.boolQuery().must(QueryBuilders.queryStringQuery(queryString)).must(TimeRangeQueryFactory.create(command.timerange())));
        // On the first page aggregateAfter is null, so the first buckets are requested.
        searchSourceBuilder.aggregation(aggregationBuilder.aggregateAfter(aggregateAfter));
        return searchSourceBuilder;
    }

    private String normalizeQueryString(String query) {
        // A null or empty query becomes "*", which matches every document.
        return Strings.isNullOrEmpty(query) ? "*" : query;
    }

    /**
     * count builds no sub-aggregation and returns empty, so callers must handle the empty
     * Optional. field is used for every other type. Any type not listed throws
     * IllegalStateException.
     */
    protected Optional<ValuesSourceAggregationBuilder<?>> createMetricAggregation(CreateAggregationCommand.AggregationType aggregationType, String aggName, @Nullable String field) {
        switch (aggregationType) {
            case count:
                return Optional.empty();
            case distinctcount:
                return Optional.of(AggregationBuilders.cardinality(aggName).field(field));
            case max:
                return Optional.of(AggregationBuilders.max(aggName).field(field));
            case avg:
                return Optional.of(AggregationBuilders.avg(aggName).field(field));
            case min:
                return Optional.of(AggregationBuilders.min(aggName).field(field));
            case stddev:
                return Optional.of(AggregationBuilders.extendedStats(aggName).field(field));
            case sum:
                return Optional.of(AggregationBuilders.sum(aggName).field(field));
            default:
                throw new IllegalStateException("Invalid aggregation type: " + aggregationType);
        }
    }


    /**
     * Each case casts to the aggregation class that matches the type, so a mismatched aggregation
     * throws ClassCastException. stddev reads the standard deviation out of extended stats rather
     * than a single value. count expects a ValueCount aggregation.
     */
    protected double extractValue(Aggregation aggregation, CreateAggregationCommand.AggregationType aggregationType) {
        switch (aggregationType) {
            case count:
                return ((ValueCount)aggregation).getValue();
            case distinctcount:
                return ((Cardinality)aggregation).getValue();
            case max:
                return ((Max)aggregation).getValue();
            case avg:
                return ((Avg)aggregation).getValue();
            case min:
                return ((Min)aggregation).getValue();
            case stddev:
                return ((ExtendedStats)aggregation).getStdDeviation();
            case sum:
                return ((Sum)aggregation).getValue();
        }
        // Reached only for a type that the switch does not handle.
        throw new IllegalStateException("Invalid aggregation type: " + aggregationType);
    }



}
