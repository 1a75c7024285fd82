/*
 * Counts documents per value of one group field in 15-minute buckets from Elasticsearch 6, and
 * passes each bucket to a consumer as a PDFBucket. retrieveValues runs a composite aggregation
 * through the inherited runCommand; the aggregation has a terms source on the field, then a date
 * histogram on timestamp. It then flattens the buckets of every SearchResult into a lazy stream.
 * Each bucket key is read back by the same source names used to build it.
 */
package org.zennoren.plugins.enterprise.es6.outliers;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import io.searchbox.client.JestClient;
import io.searchbox.core.SearchResult;
import io.searchbox.core.search.aggregation.CompositeAggregation;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.zennoren.plugins.outliers.pdf.CreatePDFAggregationCommand;
import org.zennoren.plugins.outliers.pdf.PDFRetrieval;
import org.zennoren.plugins.views.search.elasticsearch.IndexLookup;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.joda.time.DateTime;

public class PDFRetrievalES6 extends RetrievalBase implements PDFRetrieval {
  private static final String AGG_NAME = "time_buckets";
  /**
   * This constant is declared in this class, so it shadows any inherited one.
   * createCompositeAggregation pages this aggregation by 5000 buckets.
   */
  private static final int COMPOSITE_BUCKETS_SIZE = 5000;
  /**
   * Each bucket holds one group value within one 15-minute window.
   */
  private static final DateHistogramInterval BUCKET_INTERVAL = DateHistogramInterval.minutes(15);
  private static final String GROUP_FIELD_SOURCE = "group_field_source";

  private static final String TIMESTAMP_FIELD = "timestamp";
  private static final String TIMESTAMP_FIELD_SOURCE = "timestamp_field_source";


  @Inject
  public PDFRetrievalES6(JestClient client, IndexLookup indexLookup) {
    super(client, indexLookup);
  }

  @AutoValue
  abstract static class PDFBucket implements PDFRetrieval.Bucket {
    static PDFBucket create(Object key, DateTime timestamp, Long count) {
      return new AutoValue_PDFRetrievalES6_PDFBucket(key, timestamp, count);
    }
  }

  @Override
  public void retrieveValues(CreatePDFAggregationCommand command, Consumer<Bucket> valueConsumer) {
    // The stream is lazy, so responses are pulled as the consumer takes buckets.
    retrieveValues(command).forEach(valueConsumer);
  }

  private Stream<PDFBucket> retrieveValues(CreatePDFAggregationCommand command) {
    final RetrieveMetricsCommand retrieveMetricsCommand = RetrieveMetricsCommand.create(command);
    final CompositeAggregationBuilder aggregationBuilder = createCompositeAggregation(command);
    final Iterator<SearchResult> responses = runCommand(retrieveMetricsCommand, aggregationBuilder);

    // This stream is sequential and of unknown size. Every SearchResult becomes its composite
    // aggregation's buckets, joined into one stream.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(responses, Spliterator.DISTINCT), false)
            .map(this::extractCompositeAggregation)
            .map(CompositeAggregation::getBuckets)
            .flatMap(Collection::stream)
            .map(bucket -> {
              final Map<String, Object> keys = bucket.getKey();
              // With only one group field, the source name has no field suffix, unlike the other
              // retrievals.
              final Object groupKey = keys.get(GROUP_FIELD_SOURCE);
              // The histogram key is read through toString and parsed as a long. new DateTime
              // treats that long as milliseconds since the epoch.
              final Long timestampKey = Long.parseLong(keys.get(TIMESTAMP_FIELD_SOURCE).toString());

              // The bucket's document count becomes the count, boxed to Long.
              return PDFBucket.create(groupKey, new DateTime(timestampKey), bucket.getCount());
            });
  }

  @Override
  CompositeAggregation extractCompositeAggregation(SearchResult result) {
    // Must use the same AGG_NAME as createCompositeAggregation, or the lookup finds no
    // aggregation.
    return result.getAggregations().getAggregation(AGG_NAME, CompositeAggregation.class);
  }

  protected CompositeAggregationBuilder createCompositeAggregation(CreatePDFAggregationCommand command) {
    // No metric sub-aggregation is attached, because only document counts are needed.
    return new CompositeAggregationBuilder(AGG_NAME, createSources(command.groupField())).size(COMPOSITE_BUCKETS_SIZE);
  }

  private List<CompositeValuesSourceBuilder<?>> createSources(String field) {
    // The terms source comes first, so composite buckets are ordered by group value and then by
    // time window.
    return ImmutableList.of(new TermsValuesSourceBuilder(GROUP_FIELD_SOURCE).field(field),
      new DateHistogramValuesSourceBuilder(TIMESTAMP_FIELD_SOURCE).field(TIMESTAMP_FIELD).dateHistogramInterval(BUCKET_INTERVAL));
  }
}
