/*
 * Reads one metric value per combination of group field values from Elasticsearch 6 over the whole
 * command time range, and passes each to a consumer as a Value. retrieveValues builds a
 * RetrieveMetricsCommand and a composite aggregation, runs them through the inherited runCommand,
 * and flattens the buckets of every returned SearchResult into a lazy stream. The aggregation has
 * only terms sources, with no time histogram. makeGroupKeyAggName names both those sources and the
 * keys read back from each bucket.
 */
package org.zennoren.plugins.enterprise.es6.outliers;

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

import org.zennoren.plugins.outliers.metricgroup.CreateMetricGroupAggregationCommand;
import org.zennoren.plugins.outliers.metricgroup.MetricGroupRetrieval;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.zennoren.plugins.views.search.elasticsearch.IndexLookup;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.AggregationBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;

public class MetricGroupRetrievalES6 extends RetrievalBase implements MetricGroupRetrieval {
  /**
   * The aggregation is built and looked up under this name. Changing it in only one place makes
   * getAggregation miss the result.
   */
  private static final String AGG_NAME = "groups";
  private static final String METRIC_AGG_NAME = "metric_aggregation";
  private static final String GROUP_FIELD_SOURCE = "group_field_source";

  @Inject
  public MetricGroupRetrievalES6(JestClient client, IndexLookup indexLookup) {
    super(client, indexLookup);
  }

  @Override
  CompositeAggregation extractCompositeAggregation(SearchResult result) {
    return result.getAggregations().getAggregation(AGG_NAME, CompositeAggregation.class);
  }

  @Override
  public void retrieveValues(CreateMetricGroupAggregationCommand command, Consumer<Value> valueConsumer) {
    // The stream is lazy, so responses are pulled from the iterator only as the consumer receives
    // values.
    retrieveValues(command).forEach(valueConsumer);
  }

  private Stream<Value> retrieveValues(CreateMetricGroupAggregationCommand command) {
    final RetrieveMetricsCommand retrieveMetricsCommand = RetrieveMetricsCommand.create(command);
    final CompositeAggregationBuilder aggregationBuilder = createCompositeAggregation(command);
    final Iterator<SearchResult> responses = runCommand(retrieveMetricsCommand, aggregationBuilder);

    // The sequential stream of unknown size turns each SearchResult into its composite buckets,
    // joined across all results.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(responses, Spliterator.DISTINCT), false)
      .map(this::extractCompositeAggregation)
      .map(CompositeAggregation::getBuckets)
      .flatMap(Collection::stream)
      .map(bucket -> {
        final Map<String, Object> keys = bucket.getKey();

        // Keys follow groupFields iteration order; e.g. {host} reads "group_field_source-host". A
        // missing key gives null at that position.
        final List<Object> groupKeys = command.groupFields().stream()
          .map(field -> keys.get(makeGroupKeyAggName(field)))
          .collect(Collectors.toList());

        // For count, the bucket's document count is used directly. Any other type is read by
        // extractValue from the METRIC_AGG_NAME sub-aggregation.
        final double value = command.aggregationType().equals(CreateAggregationCommand.AggregationType.count)
          ? bucket.getCount()
          : extractValue(bucket, METRIC_AGG_NAME, command.aggregationType());

        // Unlike the field metrics Value, this one has no count, so the document count is dropped
        // for non-count aggregation types.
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

  /**
   * The metric sub-aggregation is attached only when createMetricAggregation returns a builder.
   * The composite page size is the inherited COMPOSITE_BUCKETS_SIZE.
   */
  private CompositeAggregationBuilder createCompositeAggregation(CreateMetricGroupAggregationCommand command) {
    final Optional<AggregationBuilder> metricAggregation = createMetricAggregation(command.aggregationType(), METRIC_AGG_NAME, command.metricField());

    final CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder(AGG_NAME, createSources(command.groupFields())).size(COMPOSITE_BUCKETS_SIZE);

    return metricAggregation
      .map(aggregation::subAggregation)
      .orElse(aggregation);
  }

  /**
   * There is one terms source per group field, in the Set's iteration order, and no time source.
   * Each bucket therefore covers one distinct combination of values across the whole time range.
   */
  private List<CompositeValuesSourceBuilder<?>> createSources(Set<String> fields) {
    return fields.stream()
      .map(field -> new TermsValuesSourceBuilder(makeGroupKeyAggName(field)).field(field))
      .collect(Collectors.toList());
  }

  /**
   * e.g. "source" becomes "group_field_source-source". This name is used both for the source and
   * for reading the bucket key.
   */
  private String makeGroupKeyAggName(String field) {
    return GROUP_FIELD_SOURCE + "-" + field;
  }
}
