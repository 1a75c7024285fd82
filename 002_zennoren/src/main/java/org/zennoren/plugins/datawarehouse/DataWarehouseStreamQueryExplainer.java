/*
 * Tells the search explain feature which readable streams it would route to the data warehouse for
 * a given time range. Catalog entries of those streams whose time span overlaps the query are
 * fetched in one aggregation that also marks whether each stream has enabled indexer destination
 * filters. An entry is reported when such a filter exists, or when the query starts before the
 * stream's earliest live index range, so part of the range may only be held in the warehouse.
 */
package org.zennoren.plugins.datawarehouse;

import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Field;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Variable;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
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

public class DataWarehouseStreamQueryExplainer implements StreamQueryExplainer {

    private final DataWarehouseCatalogService catalogService;
    private final IndexRangeService indexRangeService;

    @Inject
    public DataWarehouseStreamQueryExplainer(DataWarehouseCatalogService dataWarehouseCatalogService, IndexRangeService indexRangeService) {
        catalogService = dataWarehouseCatalogService;
        this.indexRangeService = indexRangeService;
    }

    @Override
    public Set<DataRoutedStream> explain(StreamQueryInfo streamQueryInfo) {
        // An empty set means nothing is routed to the warehouse, which is also returned when no
        // stream was requested and the query is empty.
        Set<DataRoutedStream> dataRoutedStreams = new HashSet<>();
        Optional<Set<String>> requestedStreams = streamQueryInfo.requestedStreams();

        if ((requestedStreams.isEmpty() || requestedStreams.get().isEmpty()) && streamQueryInfo.isEmptyQuery()) {
            return dataRoutedStreams;
        }

        // Uses the readable streams rather than the requested ones, so the catalog lookup is
        // limited to streams the caller may read.
        Set<CatalogWithIndexerFilterInfo> affectedCatalogEntries = aggregateEntry(streamQueryInfo.readableStreams(), streamQueryInfo.from(), streamQueryInfo.to());

        affectedCatalogEntries.forEach(catalogEntry -> {
            if (catalogEntry.hasIndexerFilters || queryRangeOlderThenExistingIndexRanges(catalogEntry.streamId, streamQueryInfo.from())) {
                dataRoutedStreams.add(new DataRoutedStream(
                        catalogEntry.lastKnownStreamTitle(),
                        catalogEntry.streamId(),
                        "data-warehouse",
                        catalogEntry.minTimestamp(),
                        catalogEntry.maxTimestamp()));
            }
        });
        return dataRoutedStreams;
    }

    /**
     * Selects entries of the given streams whose span overlaps the query: min_timestamp must be
     * before to and max_timestamp after from. With from 10 and to 20, an entry spanning 15 to 30
     * matches, while one starting exactly at 20 or ending exactly at 10 does not. Negated filters
     * also let through entries missing either timestamp.
     */
    private Set<CatalogWithIndexerFilterInfo> aggregateEntry(Set<String> streamIds, Instant from, Instant to) {
        // Build range query
        Bson minTimeStampNotAfterTo = Filters.not(Filters.gte("min_timestamp", to));
        Bson maxTimeStampNotBeforeFrom = Filters.not(Filters.lte("max_timestamp", from));
        Bson searchInRange = Filters.and(minTimeStampNotAfterTo, maxTimeStampNotBeforeFrom);

        // Add streamId query
        Bson idsIn = Filters.in("stream_id", streamIds);

        ArrayList<Bson> pipeline = new ArrayList<>();
        pipeline.add(Aggregates.match(Filters.and(idsIn, searchInRange)));
        // Per entry, joins the enabled indexer destination filters whose stream_id equals the
        // entry's stream_id converted to a string.
        pipeline.add(Aggregates.lookup("stream_destination_filters",
                                       List.of(new Variable<>("catalog_stream_id", doc("$toString", "$stream_id"))),
                                       List.of(Aggregates.match(Filters.and(Filters.eq("destination_type", "indexer"),
                                                                 Filters.eq("status", StreamDestinationFilterRuleDTO.Status.ENABLED),
                                                                 doc("$expr", doc("$eq", List.of("$stream_id", "$$catalog_stream_id")))))),
                                       "all_indexer_filters"));
        // Flag entries that have at least one enabled indexer filter
        pipeline.add(Aggregates.addFields(new Field<>("has_indexer_filters",
                                                      new Document("$gt", List.of(new Document("$size",
                                                                                               "$all_indexer_filters"),
                                                                                  0)))));
        // Only the fields the record reads are kept, and _id is removed.
        pipeline.add(Aggregates.project(Projections.fields(Projections.include("stream_id",
                                                                              "last_known_stream_title",
                                                                              "min_timestamp",
                                                                              "max_timestamp",
                                                                              "has_indexer_filters"),
                                                           Projections.excludeId())));

        // try-with-resources closes the aggregation stream once it is collected.
        try (Stream<CatalogWithIndexerFilterInfo> aggregate = catalogService.aggregate(pipeline,
                                                                                       CatalogWithIndexerFilterInfo.class)) {
            return aggregate.collect(Collectors.toSet());
        }
    }

    /**
     * Returns true when the stream has no non-restored index range, or when queryFrom is before
     * the begin of the first range in the set's order; a first begin of 100 and a queryFrom of 50
     * give true.
     */
    private boolean queryRangeOlderThenExistingIndexRanges(String streamId, Instant queryFrom) {
        // Ignore restored archive indices
        Bson query = Filters.and(Filters.regex("index_name", Pattern.compile("^(?!restored-archive-).*")),
                                 Filters.in("stream_ids", streamId));
        SortedSet<IndexRange> indexRanges = indexRangeService.find(query);
        if (indexRanges == null || indexRanges.isEmpty()) {
            return true;
        }
        Instant firstMessageTimestamp = indexRanges.first().begin().toDate().toInstant();
        return queryFrom.isBefore(firstMessageTimestamp);
    }

    private Document doc(String key, Object value) {
        return new Document(key, value);
    }

    /**
     * One aggregation result row: the projected catalog fields plus the computed indexer filter
     * flag.
     */
    record CatalogWithIndexerFilterInfo(String streamId,
                                        String lastKnownStreamTitle,
                                        Instant minTimestamp,
                                        Instant maxTimestamp,
                                        boolean hasIndexerFilters) {}
}
