/*
 * Counts documents for each value of a single group field in 15-minute time buckets from
 * Elasticsearch 7, producing PDFBucket records of group key, bucket start time and count. A
 * composite aggregation with a terms source and a fixed-interval date histogram runs through
 * RetrievalBase.runCommand. Every bucket of every returned response is mapped to a PDFBucket and
 * passed to the consumer. No metric sub-aggregation is requested; only document counts are
 * reported.
 */
package org.zennoren.plugins.enterprise.es7.outliers;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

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
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.action.search.SearchResponse;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.AggregationBuilders;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.zennoren.storage.elasticsearch7.ElasticsearchClient;
import org.joda.time.DateTime;

public class PDFRetrievalES7 extends RetrievalBase implements PDFRetrieval {

    private static final String AGG_NAME = "time_buckets";

    /**
     * Maximum number of buckets in one composite response page.
     */
    private static final int COMPOSITE_BUCKETS_SIZE = 5_000;
    /**
     * With a fixed 15-minute interval, one hour of data for a group value yields up to four
     * buckets.
     */
    private static final DateHistogramInterval BUCKET_INTERVAL = DateHistogramInterval.minutes(15);
    private static final String GROUP_FIELD_SOURCE = "group_field_source";
    private static final String TIMESTAMP_FIELD = "timestamp";
    private static final String TIMESTAMP_FIELD_SOURCE = "timestamp_field_source";

    @Inject
    public PDFRetrievalES7(ElasticsearchClient client, IndexLookup indexLookup) {
        super(client, indexLookup);
    }

    /**
     * Value type implementing Bucket; create builds the immutable implementation, which throws
     * NullPointerException if any of the three arguments is null.
     */
    @AutoValue
    static abstract class PDFBucket implements Bucket {

        static PDFBucket create(final Object key, final DateTime timestamp, final Long count) {
            return new AutoValue_PDFRetrievalES7_PDFBucket(key, timestamp, count);
        }

    }

    @Override
    public void retrieveValues(CreatePDFAggregationCommand command, Consumer<Bucket> valueConsumer) {
        retrieveValues(command).forEach(valueConsumer);
    }

    private Stream<PDFBucket> retrieveValues(CreatePDFAggregationCommand command) {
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
                    // Both key names match the source names from createSources; because create
                    // rejects null, every bucket must carry both keys.
                    Object groupKey = keys.get(GROUP_FIELD_SOURCE);
                    // The histogram key is read as epoch milliseconds of the bucket start; any
                    // other key type makes this cast throw ClassCastException.
                    Long timestampKey = (Long) keys.get(TIMESTAMP_FIELD_SOURCE);
                    return PDFBucket.create(groupKey, new DateTime(timestampKey), bucket.getDocCount());
                });
    }

    @Override
    CompositeAggregation extractCompositeAggregation(SearchResponse result) {
        return result.getAggregations().get(AGG_NAME);
    }

    /**
     * Only the aggregation sources go into this builder; the time range, streams and query travel
     * separately in the RetrieveMetricsCommand.
     */
    protected CompositeAggregationBuilder createCompositeAggregation(CreatePDFAggregationCommand command) {
        return AggregationBuilders
                .composite(AGG_NAME, createSources(command.groupField()))
                .size(COMPOSITE_BUCKETS_SIZE);
    }

    private List<CompositeValuesSourceBuilder<?>> createSources(String field) {
        // The terms source comes first and the histogram second, so pages are ordered by group
        // value and then by time within each value.
        return ImmutableList.of(
                new TermsValuesSourceBuilder(GROUP_FIELD_SOURCE).field(field),
                new DateHistogramValuesSourceBuilder(TIMESTAMP_FIELD_SOURCE)
                        .field(TIMESTAMP_FIELD)
                        .fixedInterval(BUCKET_INTERVAL)
        );
    }
}
