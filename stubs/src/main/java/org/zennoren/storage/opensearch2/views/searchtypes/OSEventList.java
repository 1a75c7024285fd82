// Stand-in for the host server's OpenSearch 2 search backend: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.opensearch2.views.searchtypes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.inject.Inject;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.searchtypes.events.CommonEventSummary;
import org.zennoren.plugins.views.search.searchtypes.events.EventList;
import org.zennoren.shaded.opensearch2.org.opensearch.action.search.SearchResponse;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.BoolQueryBuilder;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.QueryBuilders;
import org.zennoren.shaded.opensearch2.org.opensearch.search.SearchHit;
import org.zennoren.shaded.opensearch2.org.opensearch.search.builder.SearchSourceBuilder;
import org.zennoren.shaded.opensearch2.org.opensearch.search.sort.FieldSortBuilder;
import org.zennoren.shaded.opensearch2.org.opensearch.search.sort.SortOrder;
import org.zennoren.storage.opensearch2.views.OSGeneratedQueryContext;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The event list on OpenSearch 2: the values of one attribute filter are alternatives, the filters
 * all apply; one page sorted by the list's sort (10 events from page 1 when none is given). Each hit
 * becomes an event summary of its id, index and stored event.
 */
public class OSEventList {
    private static final int DEFAULT_PER_PAGE = 10;

    private final ObjectMapper objectMapper;

    @Inject
    public OSEventList(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public void doGenerateQueryPart(Query query, EventList eventList, OSGeneratedQueryContext queryContext) {
        final SearchSourceBuilder searchSourceBuilder = queryContext.searchSourceBuilder(eventList);
        final BoolQueryBuilder boolQuery = (BoolQueryBuilder) searchSourceBuilder.query();
        eventList.attributes().forEach(attribute ->
                boolQuery.filter(QueryBuilders.queryStringQuery(String.join(" OR ", attribute.toQueryStrings()))));
        final int perPage = eventList.perPage().orElse(DEFAULT_PER_PAGE);
        final int page = eventList.page().orElse(1);
        searchSourceBuilder.sort(sortConfig(eventList)).from((page - 1) * perPage).size(perPage);
    }

    public SearchType.Result doExtractResult(Query query, EventList eventList, SearchResponse searchTypeResult, OSGeneratedQueryContext queryContext) {
        final List<CommonEventSummary> events = Arrays.stream(searchTypeResult.getHits().getHits())
                .map(this::summary)
                .toList();
        final var totalHits = searchTypeResult.getHits().getTotalHits();
        return new EventList.Result(eventList.id(), events, totalHits == null ? events.size() : totalHits.value);
    }

    protected FieldSortBuilder sortConfig(EventList eventList) {
        final EventList.SortConfig sort = eventList.sortWithDefault();
        return new FieldSortBuilder(sort.field()).order(sort.direction() == EventList.Direction.ASC ? SortOrder.ASC : SortOrder.DESC);
    }

    private CommonEventSummary summary(SearchHit hit) {
        try {
            return new EventSummary(hit.getId(), hit.getIndex(),
                    objectMapper.readValue(hit.getSourceAsString(), new TypeReference<Map<String, Object>>() {}));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An event as the search server stored it. */
    public record EventSummary(@JsonProperty("id") String id,
                               @JsonProperty("index") String index,
                               @JsonProperty("event") Map<String, Object> event) implements CommonEventSummary {
    }
}
