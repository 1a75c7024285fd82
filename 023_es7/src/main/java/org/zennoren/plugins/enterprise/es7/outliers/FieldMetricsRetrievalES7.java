/*
 * Fetches hourly metric values for each combination of group-field values from Elasticsearch 7 and
 * hands each one to a consumer. retrieveValues builds a composite aggregation with one terms
 * source per group field plus an hourly date histogram on timestamp. It runs the aggregation
 * through RetrievalBase.runCommand, which returns a sequence of responses, and turns every bucket
 * of every response into a Value carrying the group key list, the metric value and the document
 * count. The aggregation and source names in the constants must match on both the request side and
 * the response side.
 */
package org.zennoren.plugins.enterprise.es7.outliers;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.zennoren.plugins.outliers.fieldmetrics.CreateFieldMetricsAggregationCommand;
import org.zennoren.plugins.outliers.fieldmetrics.FieldMetricsRetrieval;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.zennoren.plugins.views.search.elasticsearch.IndexLookup;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.action.search.SearchResponse;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.AggregationBuilders;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.support.ValuesSourceAggregationBuilder;
import org.zennoren.storage.elasticsearch7.ElasticsearchClient;

class FieldMetricsRetrievalES7 extends RetrievalBase implements FieldMetricsRetrieval {

    private static final String AGG_NAME = "hourly_buckets";
    private static final String METRICS_AGG_NAME = "metric_aggregation";
    private static final String TIMESTAMP_FIELD = "timestamp";
    private static final DateHistogramInterval BUCKET_INTERVAL = DateHistogramInterval.HOUR;
    /**
     * Group sources are named by prefixing field names with this in makeGroupKeyAggName; the
     * histogram source uses a separate name, so it cannot collide with a group key.
     */
    private static final String GROUP_FIELD_SOURCE = "group_field_source";
    private static final String TIMESTAMP_FIELD_SOURCE = "timestamp_field_source";

    @Inject
    FieldMetricsRetrievalES7(ElasticsearchClient client, IndexLookup indexLookup) {
        super(client, indexLookup);
    }

    @Override
    public void retrieveValues(CreateFieldMetricsAggregationCommand command, Consumer<Value> valueConsumer) {
        // The stream reads the response iterator in order as forEach consumes it, so each Value
        // reaches the consumer while its response is being processed.
        retrieveValues(command).forEach(valueConsumer);
    }

    private Stream<Value> retrieveValues(CreateFieldMetricsAggregationCommand command) {

        final RetrieveMetricsCommand retrieveMetricsCommand = RetrieveMetricsCommand.create(command);
        final CompositeAggregationBuilder aggregationBuilder = createCompositeAggregation(command);
        final Iterator<SearchResponse> responses = runCommand(retrieveMetricsCommand, aggregationBuilder);

        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(responses, Spliterator.DISTINCT), false)
                // One aggregation result set for each partial response we processed.
                .map(this::extractCompositeAggregation)
                // Each bucket is the top level of result items.
                .map(CompositeAggregation::getBuckets)
                // For each partial response, map the result buckets to Values, then flatten them all into the same stream.
                .flatMap(Collection::stream)
                // Buckets contain a list of result items.
                .map(bucket -> {
                    Map<String, Object> keys = bucket.getKey();
                    // Keys are rebuilt in the iteration order of command.groupFields(), so list
                    // positions line up with the fields, e.g. fields [host, app] and bucket key
                    // {group_field_source-host: a, group_field_source-app: b,
                    // timestamp_field_source: t} give [a, b]. The hour is dropped, so several
                    // Values, one per hour, share the same key list.
                    final List<Object> groupKeys = command.groupFields().stream()
                            .map(field -> keys.get(makeGroupKeyAggName(field)))
                            .collect(Collectors.toList());

                    // For count, the bucket's document count is the value; any other type reads
                    // the metric_aggregation sub-result through extractValue.
                    final double value = command.aggregationType().equals(CreateAggregationCommand.AggregationType.count)
                            ? bucket.getDocCount()
                            : extractValue(bucket.getAggregations().get(METRICS_AGG_NAME), command.aggregationType());

                    // The count is the document count for every aggregation type, so for count
                    // aggregations value and count are equal.
                    final long count = bucket.getDocCount();

                    return new Value() {
                        @Override
                        public List<Object> key() {
                            return groupKeys;
                        }

                        @Override
                        public Double value() {
                            return value;
                        }

                        @Override
                        public long count() { return count; }
                    };
                });
    }

    /**
     * Returns a composite aggregation with at most 5000 buckets per page; if
     * createMetricAggregation yields an empty Optional, the builder is returned with no
     * sub-aggregation.
     */
    protected CompositeAggregationBuilder createCompositeAggregation(CreateFieldMetricsAggregationCommand command) {

        // Create aggregation for metric field.
        final Optional<ValuesSourceAggregationBuilder<?>> metricAggregation = createMetricAggregation(command.aggregationType(), METRICS_AGG_NAME,
                command.metricField());

        // Create aggregations for group fields and timestamp histogram.
        final CompositeAggregationBuilder aggregation = AggregationBuilders
                .composite(AGG_NAME, createSources(command.groupFields()))
                .size(5000);

        // Add metrics aggregation as sub-aggregation if applicable.
        return metricAggregation
                .map(aggregation::subAggregation)
                .orElse(aggregation);
    }

    private List<CompositeValuesSourceBuilder<?>> createSources(Set<String> fields) {
        final List<TermsValuesSourceBuilder> groupFieldAggregations = fields.stream()
                .map(field -> new TermsValuesSourceBuilder(makeGroupKeyAggName(field))
                        .field(field))
                .collect(Collectors.toList());
        // The terms sources come first and the hourly histogram last, so composite buckets sort by
        // group values first and by time within each group.
        return ImmutableList.<CompositeValuesSourceBuilder<?>>builder()
                .addAll(groupFieldAggregations)
                .add(new DateHistogramValuesSourceBuilder(TIMESTAMP_FIELD_SOURCE)
                        .field(TIMESTAMP_FIELD)
                        .fixedInterval(BUCKET_INTERVAL))
                .build();
    }

    @Override
    protected CompositeAggregation extractCompositeAggregation(SearchResponse result) {
        return result.getAggregations().get(AGG_NAME);
    }

    /**
     * For example, field host gives group_field_source-host, which names the terms source and is
     * also the key used to read the value back from each bucket.
     */
    private String makeGroupKeyAggName(String field) {
        return GROUP_FIELD_SOURCE + "-" + field;
    }
}
