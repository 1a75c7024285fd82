/*
 * Reads per-group metric values in hourly buckets from Elasticsearch 6 and passes each bucket to a
 * consumer as a Value. retrieveValues builds a RetrieveMetricsCommand and a composite aggregation,
 * runs them through the inherited runCommand, and flattens the composite buckets of every returned
 * SearchResult into a lazy stream. The aggregation has one terms source per group field, then an
 * hourly date histogram on timestamp, plus an optional metric sub-aggregation. Source names come
 * from makeGroupKeyAggName, and the same names are used to read each bucket's key map, so the two
 * must stay in step.
 */
package org.zennoren.plugins.enterprise.es6.outliers;

import com.google.common.collect.ImmutableList;

import io.searchbox.client.JestClient;
import io.searchbox.core.SearchResult;
import io.searchbox.core.search.aggregation.CompositeAggregation;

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
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.AggregationBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;

class FieldMetricsRetrievalES6 extends RetrievalBase implements FieldMetricsRetrieval {
    /**
     * The same name is used to build the aggregation and to look it up in
     * extractCompositeAggregation. If the two differ, getAggregation cannot find the result.
     */
    private static final String AGG_NAME = "hourly_buckets";
    private static final String METRIC_AGG_NAME = "metric_aggregation";
    private static final String TIMESTAMP_FIELD = "timestamp";
    /**
     * Each composite bucket holds one combination of group values within one hour.
     */
    private static final DateHistogramInterval BUCKET_INTERVAL = DateHistogramInterval.HOUR;
    private static final String GROUP_FIELD_SOURCE = "group_field_source";
    private static final String TIMESTAMP_FIELD_SOURCE = "timestamp_field_source";

    @Inject
    FieldMetricsRetrievalES6(JestClient client, IndexLookup indexLookup) {
        super(client, indexLookup);
    }

    @Override
    public void retrieveValues(CreateFieldMetricsAggregationCommand command, Consumer<Value> valueConsumer) {
        // The stream is lazy, so the response iterator only advances as forEach pulls values for
        // the consumer.
        retrieveValues(command).forEach(valueConsumer);
    }

    private Stream<Value> retrieveValues(CreateFieldMetricsAggregationCommand command) {
        final RetrieveMetricsCommand retrieveMetricsCommand = RetrieveMetricsCommand.create(command);
        final CompositeAggregationBuilder aggregationBuilder = createCompositeAggregation(command);
        final Iterator<SearchResult> responses = runCommand(retrieveMetricsCommand, aggregationBuilder);

        // The stream is sequential (the false argument) and its size is unknown. Every
        // SearchResult is reduced to its composite aggregation, and the buckets of all results are
        // joined into one stream.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(responses, Spliterator.DISTINCT), false)
                .map(this::extractCompositeAggregation)
                .map(CompositeAggregation::getBuckets)
                .flatMap(Collection::stream)
                .map(bucket -> {

            final Map<String, Object> keys = bucket.getKey();

            // Keys are read in groupFields iteration order; e.g. fields {host, source} read
            // "group_field_source-host" and then "group_field_source-source". A field absent from
            // the key map gives null at its position. The hourly timestamp key is not copied, so a
            // group seen in several hours yields Values with equal keys.
            final List<Object> groupKeys = command.groupFields().stream()
                    .map(field -> keys.get(makeGroupKeyAggName(field)))
                    .collect(Collectors.toList());

            // For count, the bucket's document count is the value, widened to double. Any other
            // type is read by extractValue from the sub-aggregation named METRIC_AGG_NAME.
            final double value = command.aggregationType().equals(CreateAggregationCommand.AggregationType.count)
                    ? bucket.getCount()
                    : extractValue(bucket, METRIC_AGG_NAME, command.aggregationType());
            // The document count is kept apart from the value, so each Value also reports how many
            // documents fed it, whatever the aggregation type.
            final long count = bucket.getCount();

            // The anonymous Value captures the computed locals. value() boxes the stored double on
            // each call.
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
                public long count() {
                    return count;
                }
            };
        });
    }

    /**
     * If createMetricAggregation yields a builder, it is attached as the sub-aggregation; if it is
     * empty, the composite aggregation has no metric child. The page size is the inherited
     * COMPOSITE_BUCKETS_SIZE.
     */
    protected CompositeAggregationBuilder createCompositeAggregation(CreateFieldMetricsAggregationCommand command) {
        final Optional<AggregationBuilder> metricAggregation = createMetricAggregation(command.aggregationType(), METRIC_AGG_NAME, command.metricField());

        final CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder(AGG_NAME, createSources(command.groupFields())).size(COMPOSITE_BUCKETS_SIZE);

        return metricAggregation
                .map(aggregation::subAggregation)
                .orElse(aggregation);
    }

    private List<CompositeValuesSourceBuilder<?>> createSources(Set<String> fields) {
        // Source order sets bucket key order: group fields first, in the Set's iteration order,
        // then the timestamp. With an empty field set, only the hourly source remains.
        final List<TermsValuesSourceBuilder> groupFieldAggregations = fields.stream()
                .map(field -> new TermsValuesSourceBuilder(makeGroupKeyAggName(field)).field(field))
                .collect(Collectors.toList());

        return ImmutableList.<CompositeValuesSourceBuilder<?>>builder()
                .addAll(groupFieldAggregations)
                .add(new DateHistogramValuesSourceBuilder(TIMESTAMP_FIELD_SOURCE).field(TIMESTAMP_FIELD).dateHistogramInterval(BUCKET_INTERVAL))
                .build();
    }

    @Override
    protected CompositeAggregation extractCompositeAggregation(SearchResult result) {
        return result.getAggregations().getAggregation(AGG_NAME, CompositeAggregation.class);
    }

    /**
     * e.g. "host" becomes "group_field_source-host". The prefix keeps group sources apart from the
     * timestamp source name.
     */
    private String makeGroupKeyAggName(String field) {
        return GROUP_FIELD_SOURCE + "-" + field;
    }
}
