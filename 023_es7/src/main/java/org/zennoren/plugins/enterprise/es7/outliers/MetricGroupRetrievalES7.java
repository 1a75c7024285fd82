/*
 * Fetches one metric value for each combination of group-field values across the command's whole
 * time range from Elasticsearch 7. It builds a composite aggregation with one terms source per
 * group field and no time histogram, and runs it through RetrievalBase.runCommand. Each bucket of
 * each response becomes a Value holding the group key list and either the document count or the
 * metric sub-aggregation result. The Stream-returning retrieveValues is public, so callers can
 * consume buckets themselves instead of passing a consumer.
 */
package org.zennoren.plugins.enterprise.es7.outliers;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.zennoren.plugins.outliers.metricgroup.CreateMetricGroupAggregationCommand;
import org.zennoren.plugins.outliers.metricgroup.MetricGroupRetrieval;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.zennoren.plugins.views.search.elasticsearch.IndexLookup;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.action.search.SearchResponse;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.AggregationBuilders;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.support.ValuesSourceAggregationBuilder;
import org.zennoren.storage.elasticsearch7.ElasticsearchClient;

public class MetricGroupRetrievalES7 extends RetrievalBase implements MetricGroupRetrieval {

    private static final String AGG_NAME = "groups";
    private static final String GROUP_FIELD_SOURCE = "group_field_source";
    private static final String METRICS_AGG_NAME = "metric_aggregation";

    @Inject
    public MetricGroupRetrievalES7(ElasticsearchClient client, IndexLookup indexLookup) {
        super(client, indexLookup);
    }

    @Override
    public void retrieveValues(CreateMetricGroupAggregationCommand command, Consumer<Value> valueConsumer) {
        retrieveValues(command).forEach(valueConsumer);
    }

    /**
     * The returned stream reads the response iterator in order as it is consumed and, like any
     * Stream, can be consumed only once.
     */
    public Stream<Value> retrieveValues(CreateMetricGroupAggregationCommand command) {
        final RetrieveMetricsCommand rmc = RetrieveMetricsCommand.create(command);
        final CompositeAggregationBuilder aggregationBuilder = createCompositeAggregation(command);
        final Iterator<SearchResponse> responses = runCommand(rmc, aggregationBuilder);

        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(responses, Spliterator.DISTINCT), false)
                // One aggregation result set for each partial response we processed.
                .map(this::extractCompositeAggregation)
                // For each partial response, map the result buckets to Values, then flatten them all into the same stream.
                .map(CompositeAggregation::getBuckets)
                .flatMap(Collection::stream)
                .map(bucket -> {
                    Map<String, Object> keys = bucket.getKey();
                    // The key list follows the LinkedHashSet insertion order of groupFields, which
                    // is also the order of the sources, e.g. fields [user, action] give
                    // [userValue, actionValue].
                    final List<Object> groupKeys = command.groupFields().stream()
                            .map(field -> keys.get(makeGroupKeyAggName(field)))
                            .collect(Collectors.toList());

                    // For count, the bucket's document count is used; any other type reads
                    // metric_aggregation through extractValue.
                    final double value = command.aggregationType().equals(CreateAggregationCommand.AggregationType.count)
                            ? bucket.getDocCount()
                            : extractValue(bucket.getAggregations().get(METRICS_AGG_NAME), command.aggregationType());

                    // Only key and value are overridden; no document count is attached to these
                    // Values.
                    return new Value() {
                        @Override
                        public List<Object> key() {
                            return groupKeys;
                        }

                        @Override
                        public Double value() {
                            return value;
                        }
                    };
                });
    }

    @Override
    protected CompositeAggregation extractCompositeAggregation(SearchResponse result) {
        return result.getAggregations().get(AGG_NAME);
    }

    /**
     * Each response page holds at most 5000 buckets, and the sub-aggregation is attached only when
     * createMetricAggregation returns a builder.
     */
    private CompositeAggregationBuilder createCompositeAggregation(CreateMetricGroupAggregationCommand command) {
        final Optional<ValuesSourceAggregationBuilder<?>> metricAggregation = createMetricAggregation(command.aggregationType(), METRICS_AGG_NAME, command.metricField());
        final CompositeAggregationBuilder aggregation = AggregationBuilders
                .composite(AGG_NAME, createSources(command.groupFields()))
                .size(5000);

        // Add metrics aggregation as sub-aggregation if applicable.
        return metricAggregation
                .map(aggregation::subAggregation)
                .orElse(aggregation);
    }

    /**
     * Each group field becomes one terms source named by makeGroupKeyAggName, in set order; an
     * empty field set yields an empty source list.
     */
    private List<CompositeValuesSourceBuilder<?>> createSources(LinkedHashSet<String> fields) {
        return fields.stream()
                .map(field -> new TermsValuesSourceBuilder(makeGroupKeyAggName(field)).field(field))
                .collect(Collectors.toList());
    }

    /**
     * The name built here must match the lookup in retrieveValues, or the bucket key lookup
     * returns null for that field.
     */
    private String makeGroupKeyAggName(String field) {
        return GROUP_FIELD_SOURCE + "-" + field;
    }

}
