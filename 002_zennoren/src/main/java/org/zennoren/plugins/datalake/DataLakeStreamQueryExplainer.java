/*
 * Decides, for a stream search, which readable streams also need Data Lake data and reports each
 * with its archived time span. One Mongo aggregation over the catalog picks entries overlapping
 * the query range, flags streams that have enabled indexer destination filters and joins stream
 * titles. Each resulting entry is kept if it has such filters or if the query starts before the
 * stream's earliest non-restored index range.
 */
package org.zennoren.plugins.datalake;

import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Field;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UnwindOptions;
import com.mongodb.client.model.Variable;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.views.search.explain.DataRoutedStream;
import org.zennoren.plugins.views.search.explain.StreamQueryExplainer;
import org.zennoren.plugins.views.search.explain.StreamQueryInfo;
import org.graylog2.indexer.ranges.IndexRange;
import org.graylog2.indexer.ranges.IndexRangeService;
import org.graylog2.streams.filters.StreamDestinationFilterRuleDTO;

public class DataLakeStreamQueryExplainer implements StreamQueryExplainer {
    private final DataLakeCatalogService catalogService;
    private final IndexRangeService indexRangeService;

    @Inject
    public DataLakeStreamQueryExplainer(
            DataLakeCatalogService dataLakeCatalogService, IndexRangeService indexRangeService
    ) {
        this.catalogService = dataLakeCatalogService;
        this.indexRangeService = indexRangeService;
    }

    @Override
    public Set<DataRoutedStream> explain(final StreamQueryInfo streamQueryInfo) {
        /*
         * We determine querying for archive for following scenarios:
         * Enabled indexer destination filters exist => not all data is indexed
         * Query runs in archived time range(s) without existing indexer
         */
        var dataRoutedStreams = new HashSet<DataRoutedStream>();

        final var requestedStreams = streamQueryInfo.requestedStreams();
        // The explanation is skipped only when no streams were requested and the query is empty;
        // otherwise every readable stream is checked, even when specific streams were requested.
        if (requestedStreams.isEmpty() || requestedStreams.get().isEmpty()) {
            if(streamQueryInfo.isEmptyQuery()) {
                return dataRoutedStreams;
            }
        }

        Set<CatalogWithIndexerFilterInfo> affectedCatalogEntries = aggregateEntry(streamQueryInfo.readableStreams(), streamQueryInfo.from(), streamQueryInfo.to());

        affectedCatalogEntries.forEach(catalogEntry -> {
            // The reported span is the catalog entry's whole min to max range, not its overlap
            // with the query.
            if (catalogEntry.hasIndexerFilters
                    || queryRangeOlderThenExistingIndexRanges(catalogEntry.streamId, streamQueryInfo.from())) {
                dataRoutedStreams.add(new DataRoutedStream(
                        catalogEntry.streamTitle(),
                        catalogEntry.streamId(),
                        "data-lake",
                        catalogEntry.minTimestamp(),
                        catalogEntry.maxTimestamp()));
            }
        });

        return dataRoutedStreams;
    }

    /**
     * Builds and runs the aggregation; each result row becomes one record, and identical rows
     * collapse in the returned set.
     */
    private Set<CatalogWithIndexerFilterInfo> aggregateEntry(Set<String> streamIds, Instant from, Instant to) {
        // query will return catalog entries for streams that are within given time range
        // and flag whether the stream has enabled indexer destination filters

        final Bson minTimeStampNotAfterTo = Filters.not(Filters.gte("min_timestamp", to));
        final Bson maxTimeStampNotBeforeFrom = Filters.not(Filters.lte("max_timestamp", from));
        final Bson searchInRange = Filters.and(minTimeStampNotAfterTo, maxTimeStampNotBeforeFrom);

        final Bson idsIn = Filters.in("stream_id", streamIds);

        List<Bson> pipeline = new ArrayList<>();

        pipeline.add(Aggregates.match(Filters.and(idsIn, searchInRange)));
        // Joins enabled indexer-destination rules of the same stream; the catalog stream_id is
        // turned into a string in the let variable so it compares with the rule's stream_id inside
        // $expr.
        pipeline.add(Aggregates.lookup("stream_destination_filters",
                        List.of(new Variable<>("catalog_stream_id", doc("$toString", "$stream_id"))),
                        List.of(Aggregates.match(
                                Filters.and(
                                        Filters.eq("destination_type", "indexer"),
                                        Filters.eq("status", StreamDestinationFilterRuleDTO.Status.ENABLED),
                                        doc("$expr", doc("$eq", List.of("$stream_id", "$$catalog_stream_id")))
                                )
                        )),
                        "all_indexer_filters")
        );
        // True when the join found at least one rule, e.g. two rules give size 2 > 0.
        pipeline.add(Aggregates.addFields(new Field<>("has_indexer_filters",
                new Document("$gt", List.of(new Document("$size", "$all_indexer_filters"), 0))))
        );
        // the stream ID is stored as a string, convert it to join with the streams collection
        pipeline.add(Aggregates.addFields(new Field<>("referenceStreamObjId", new Document("$toObjectId", "$stream_id"))));
        pipeline.add(Aggregates.lookup("streams",
                "referenceStreamObjId",
                "_id",
                "stream"));
        // Entries with no matching stream are kept rather than dropped, just without a title.
        pipeline.add(Aggregates.unwind("$stream", new UnwindOptions().preserveNullAndEmptyArrays(true)));
        pipeline.add(Aggregates.addFields(new Field<>("stream_title", "$stream.title")));

        // Only the five fields read into the record remain, without _id.
        pipeline.add(Aggregates.project(
                Projections.fields(
                        Projections.include(
                                "stream_id", "stream_title",
                                "min_timestamp", "max_timestamp", "has_indexer_filters"),
                                Projections.excludeId()
                        )));

        try (Stream<CatalogWithIndexerFilterInfo> aggregate = catalogService.aggregate(pipeline, CatalogWithIndexerFilterInfo.class)) {
            return aggregate.collect(Collectors.toSet());
        }
    }

    /**
     * True when the stream has no non-restored index ranges, or when the query starts before the
     * earliest one: for a first range beginning at 08:00, a query from 07:00 gives true and one
     * from 08:00 false.
     */
    private boolean queryRangeOlderThenExistingIndexRanges(final String streamId, final Instant queryFrom) {
        // Exclude restored archive index ranges from the request.
        // When the earliest datalake data is restored, the query time range should not move
        // more into the "past" (from the perspective of Graylog no data except datalake exists).
        final Bson query = Filters.and(
                Filters.regex("index_name", Pattern.compile("^(?!restored-archive-).*")),
                Filters.in("stream_ids", streamId)
        );
        // Matches this stream's ranges whose index name does not start with "restored-archive-"; a
        // null result counts as empty.
        final SortedSet<IndexRange> indexRanges = indexRangeService.find(query);
        if (indexRanges == null || indexRanges.isEmpty()) {
            return true;
        }

        // indexRanges are ordered by range begin
        final Instant firstMessageTimestamp = indexRanges.first().begin().toDate().toInstant();
        return queryFrom.isBefore(firstMessageTimestamp);
    }

    /**
     * Shorthand for a single-key BSON document used in the pipeline stages.
     */
    private Document doc(String key, Object value) {
        return new Document(key, value);
    }


    /**
     * Row read from the aggregation; record equality over all five components lets the set drop
     * identical rows.
     */
    record CatalogWithIndexerFilterInfo(
            String streamId,
            String streamTitle,
            Instant minTimestamp,
            Instant maxTimestamp,
            boolean hasIndexerFilters) {
    }
}
