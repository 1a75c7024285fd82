/*
 * Writes security app metric documents into an OpenSearch index and reads back averages of the
 * `time_to_detect` and `time_to_resolve` fields over a time range. `index` sends each document in
 * its own request, turns every outcome into a success or an error, and then splits them into the
 * two lists that `IndexingResults` takes. Both average getters share `getAverage`, which builds a
 * filter-only search with no hits and one avg aggregation. It then unwraps the aggregate into a
 * rounded long, or returns empty when nothing matched or the search failed.
 */
package org.zennoren.plugins.enterprise.os3.securityapp.metrics;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.securityapp.metrics.SecurityAppMetric;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;
import org.zennoren.storage.opensearch3.OfficialOpensearchClient;
import org.graylog2.indexer.messages.IndexingError;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.IndexingSuccess;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.opensearch.client.json.JsonData;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.Result;
import org.opensearch.client.opensearch._types.aggregations.Aggregate;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch._types.query_dsl.ExistsQuery;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch._types.query_dsl.RangeQuery;
import org.opensearch.client.opensearch._types.query_dsl.TermQuery;
import org.opensearch.client.opensearch.core.IndexResponse;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityAppMetricsIndexerOS implements SecurityAppMetricsIndexer {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityAppMetricsIndexerOS.class);
    private final OfficialOpensearchClient client;

    // Field names
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_ACTION = "action";
    private static final String FIELD_TIMESTAMP = "timestamp";

    // Filter values
    private static final String TYPE_VALUE = "action";

    // Aggregation names
    private static final String AGG_AVG_TIME_TO_DETECT = "avg_time_to_detect";
    private static final String AGG_AVG_TIME_TO_RESOLVE = "avg_time_to_resolve";

    @Inject
    public SecurityAppMetricsIndexerOS(final OfficialOpensearchClient client) {
        this.client = client;
    }

    @Override
    public IndexingResults index(final String index, final Set<SecurityAppMetric> documents) {
        // Each document gets its own request, and exceptions are caught per document, so one
        // failure does not stop the rest of the set from being indexed.
        final var results = documents.stream()
                .map(doc -> {
                    try {
                        final IndexResponse result = client.sync(c -> c.index(r -> r
                                .index(index)
                                .document(doc)
                        ), "Error indexing metric document");
                        // Only `Created` counts as success; any other result the server reports is
                        // recorded as an unknown error with a generic message.
                        if (result.result() == Result.Created) {
                            return IndexingSuccess.create(doc, index);
                        }
                        return IndexingError.create(doc, index, IndexingError.Type.Unknown, "Unknown error occurred during indexing.");
                    } catch (Exception e) {
                        LOG.error("Error during security app metrics ingestion: ", e);
                        // The exception is logged and converted into an error that carries the
                        // root cause message, so the stream itself never throws.
                        return IndexingError.create(doc, index, IndexingError.Type.Unknown, ExceptionUtils.getRootCauseOrMessage(e));
                    }
                })
                .toList();

        // Every mapped result is one of the two types, so each document ends up in exactly one of
        // these lists; an empty input set gives two empty lists.
        final List<IndexingSuccess> successes = results.stream()
                .filter(result -> result instanceof IndexingSuccess)
                .map(result -> (IndexingSuccess) result)
                .toList();
        final List<IndexingError> errors = results.stream()
                .filter(result -> result instanceof IndexingError)
                .map(result -> (IndexingError) result)
                .toList();

        return IndexingResults.create(successes, errors);
    }

    @Override
    public Optional<Long> getAvgTimeToDetectInMinutes(final String index, final TimeRange timeRange) {
        // The same string serves as the `action` term that selects documents and as the numeric
        // field being averaged.
        return getAverage(index, timeRange, "time_to_detect", AGG_AVG_TIME_TO_DETECT);
    }

    @Override
    public Optional<Long> getAvgTimeToResolveInMinutes(final String index, final TimeRange timeRange) {
        return getAverage(index, timeRange, "time_to_resolve", AGG_AVG_TIME_TO_RESOLVE);
    }

    /**
     * No unit conversion happens here, so the returned number is in whatever unit the averaged
     * field is stored in.
     */
    private Optional<Long> getAverage(final String index, final TimeRange timeRange, final String fieldName, final String aggName) {
        final SearchRequest request = buildAverageSearchRequest(index, timeRange, fieldName, aggName);
        try {
            final SearchResponse<SecurityAppMetric> response = client.sync(
                    c -> c.search(
                            request,
                            SecurityAppMetric.class
                    ),
                    "Error executing average metric search"
            );
            // Empty is returned when the total is absent or zero, when the aggregation is missing
            // (`map` to null empties the Optional) or is not an avg, or when the average is NaN.
            // Otherwise `Math.round` turns the double into a long, for example 12.5 becomes 13 and
            // 12.4 becomes 12.
            return Optional.ofNullable(response.hits().total())
                    .filter(totalHits -> totalHits.value() > 0)
                    .map(_totalHits -> response.aggregations().get(aggName))
                    .filter(Aggregate::isAvg)
                    .map(agg -> agg.avg().value())
                    .filter(v -> !Double.isNaN(v))
                    .map(Math::round);

        } catch (Exception e) {
            // A failed search is logged and reported as empty, so callers see the same result as
            // for a range with no matching documents.
            LOG.error("Error while fetching average {} from security app metrics index {}: ", fieldName, index, e);
            return Optional.empty();
        }
    }

    private SearchRequest buildAverageSearchRequest(final String index, final TimeRange timeRange, final String fieldName, final String aggName) {
        // All four clauses sit in filter context and must all match: `type` equals "action",
        // `action` equals `fieldName`, `fieldName` exists, and `timestamp` lies between the range
        // bounds in epoch milliseconds, both ends inclusive.
        final Query filterQuery = BoolQuery.builder()
                .filter(
                        TermQuery.builder().field(FIELD_TYPE).value(FieldValue.of(TYPE_VALUE)).build().toQuery(),
                        TermQuery.builder().field(FIELD_ACTION).value(FieldValue.of(fieldName)).build().toQuery(),
                        ExistsQuery.builder().field(fieldName).build().toQuery(),
                        RangeQuery.builder().field(FIELD_TIMESTAMP).gte(JsonData.of(timeRange.getFrom().getMillis())).lte(JsonData.of(timeRange.getTo().getMillis())).build().toQuery()
                )
                .build()
                .toQuery();

        // The aggregation is registered under `aggName`, which is the same key `getAverage` uses
        // to read it back from the response.
        return new SearchRequest.Builder()
                .index(index)
                .size(0) // We only want the aggregation, not the hits
                .query(filterQuery)
                .aggregations(aggName, builder -> builder
                        .avg(avg -> avg
                                .field(fieldName)
                        )
                )
                .build();
    }

}
