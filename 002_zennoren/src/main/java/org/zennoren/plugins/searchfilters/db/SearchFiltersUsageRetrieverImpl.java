/*
 * Finds where one search filter is used across saved searches and views, dashboard widgets, event
 * definitions and sigma rules, both as per-type counts and as paginated detail lists. For
 * searches/views and dashboard widgets, MongoDB aggregation pipelines from the pipeline helper run
 * on raw Document collections. The summary variant yields counts, and the paginated variant yields
 * rows that are then mapped to usage models. Event definitions and sigma rules instead use typed
 * collections: countDocuments for the summary and the pagination helper for details, both filtered
 * by the query builder. Collections are resolved once in the constructor, and no other state is
 * kept between calls.
 */
package org.zennoren.plugins.searchfilters.db;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.searchfilters.db.input.UsageDetailsRequestInput;
import org.zennoren.plugins.searchfilters.db.input.UsageSummaryRequestInput;
import org.zennoren.plugins.searchfilters.db.input.UsageSummaryType;
import org.zennoren.plugins.searchfilters.model.usage.EventDefinitionUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsagePerType;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageSummary;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;
import org.zennoren.plugins.searchfilters.model.usage.SigmaRuleUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.ViewUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.WidgetUsingSearchFilter;
import org.zennoren.plugins.searchfilters.mongoquery.MongoQueryBuilder;
import org.zennoren.plugins.searchfilters.rest.SearchFiltersUsageResource;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;

public class SearchFiltersUsageRetrieverImpl implements SearchFiltersUsageRetriever {

    private final MongoCollections mongoCollections;
    /**
     * Raw Document collections, read field by field from aggregation output; the typed collections
     * below give DTOs for count and pagination calls.
     */
    private final MongoCollection<Document> searchesCollection;
    private final MongoCollection<Document> viewsCollection;
    private final org.graylog2.database.MongoCollection<EventDefinitionDto> eventDefinitionsCollection;
    private final org.graylog2.database.MongoCollection<SigmaRuleDto> sigmaRulesCollection;
    private final SearchFilterUsageAggregationPipelineHelper aggregationPipelineHelper;
    private final MongoQueryBuilder mongoQueryBuilder;

    @Inject
    protected SearchFiltersUsageRetrieverImpl(final MongoCollections mongoCollections,
                                              final MongoConnection mongoConnection,
                                              final SearchFilterUsageAggregationPipelineHelper aggregationPipelineHelper,
                                              final MongoQueryBuilder mongoQueryBuilder) {
        this.mongoCollections = mongoCollections;
        // The searches collection is the source for view usages, since the pipeline runs there and
        // joins the views it references; the views collection is the source for dashboard widgets.
        this.searchesCollection = mongoConnection.getMongoDatabase().getCollection("searches");
        this.viewsCollection = mongoConnection.getMongoDatabase().getCollection("views");
        this.eventDefinitionsCollection = mongoCollections.collection("event_definitions", EventDefinitionDto.class);
        this.sigmaRulesCollection = mongoCollections.collection("sigma_rules", SigmaRuleDto.class);
        this.aggregationPipelineHelper = aggregationPipelineHelper;
        this.mongoQueryBuilder = mongoQueryBuilder;
    }

    @Override
    public SearchFilterUsageSummary retrieveUsageSummary(final String searchFilterId) {
        // Only the public entry points reject a missing id; the private helpers quietly return an
        // empty list for it.
        if (searchFilterId == null || searchFilterId.isEmpty()) {
            throw new IllegalArgumentException("Search filter id cannot be null or empty");
        }
        // This call must stay first: it returns a mutable ArrayList, while the other helpers may
        // return immutable lists, so appending in another order would throw
        // UnsupportedOperationException. Null query and null view type are handed through
        // unchanged to the pipeline helper.
        final List<SearchFilterUsagePerType> usages = retrieveUsagesInViews(searchFilterId, null, null);
        usages.addAll(retrieveUsagesInDashboardWidgets(searchFilterId, null));
        usages.addAll(retrieveUsagesByUsageType(searchFilterId, SearchFilterUsageType.EVENT_DEFINITION));
        usages.addAll(retrieveUsagesByUsageType(searchFilterId, SearchFilterUsageType.SIGMA_RULE));
        return new SearchFilterUsageSummary(usages);
    }

    /**
     * Runs the summary pipeline on the views collection with DASHBOARD_WIDGETS and turns it into
     * at most one entry. mongoQuery is null for the plain summary and the text-search filter when
     * computing paginated totals.
     */
    private List<SearchFilterUsagePerType> retrieveUsagesInDashboardWidgets(final String searchFilterId,
                                                                            final BsonDocument mongoQuery) {
        if (searchFilterId == null || searchFilterId.isEmpty()) {
            return Collections.emptyList();
        }
        final AggregateIterable<Document> result = viewsCollection.aggregate(
                aggregationPipelineHelper.stagesForUsageSummaryRetrieval(
                        UsageSummaryRequestInput.create(searchFilterId, mongoQuery, null, UsageSummaryType.DASHBOARD_WIDGETS)
                )
        );
        // Only the first result document is read, using its "count" field; if the aggregation
        // yields nothing, the result is an empty list rather than an entry with count zero.
        final Document countDocument = result.first();
        if (countDocument != null) {
            return Collections.singletonList(
                    new SearchFilterUsagePerType(SearchFilterUsageType.DASHBOARD_WIDGET, countDocument.get("count", Integer.class))
            );
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Each result document becomes one entry: "_id" holds the name of a usage type and "count" its
     * number. valueOf throws IllegalArgumentException if "_id" is not exactly a
     * SearchFilterUsageType constant name. A viewType narrows the count when totals are computed
     * for one type of view.
     */
    private List<SearchFilterUsagePerType> retrieveUsagesInViews(final String searchFilterId,
                                                                 final BsonDocument mongoQuery,
                                                                 final SearchFilterUsageType viewType) {
        if (searchFilterId == null || searchFilterId.isEmpty()) {
            return Collections.emptyList();
        }
        final Iterable<Document> result = searchesCollection.aggregate(aggregationPipelineHelper.stagesForUsageSummaryRetrieval(
                UsageSummaryRequestInput.create(searchFilterId, mongoQuery, viewType, UsageSummaryType.VIEWS)
        ));
        // A mutable list is needed because retrieveUsageSummary appends the other types to it.
        final List<SearchFilterUsagePerType> usages = new ArrayList<>();
        result.forEach(doc -> usages.add(
                new SearchFilterUsagePerType(
                        SearchFilterUsageType.valueOf(doc.get("_id", String.class)),
                        doc.get("count", Integer.class))
        ));
        return usages;
    }

    /**
     * Counts documents matching the query builder's filter for this id, with an empty string
     * passed as the text query. Only EVENT_DEFINITION and SIGMA_RULE are handled; any other type
     * throws IllegalArgumentException.
     */
    private List<SearchFilterUsagePerType> retrieveUsagesByUsageType(final String searchFilterId, final SearchFilterUsageType type) {
        if (searchFilterId == null || searchFilterId.isEmpty()) {
            return Collections.emptyList();
        }
        final long count;
        switch (type) {
            case EVENT_DEFINITION:
                count = eventDefinitionsCollection.countDocuments(mongoQueryBuilder.buildMongoQueryForEventDefinitions(searchFilterId, ""));
                break;
            case SIGMA_RULE:
                count = sigmaRulesCollection.countDocuments(mongoQueryBuilder.buildMongoQueryForSigmaRules(searchFilterId, ""));
                break;
            default:
                throw new IllegalArgumentException("Invalid search filter usage type: " + type);
        }
        // A zero count is dropped, so a type missing from the summary means it had no usages; a
        // count of 7 gives one entry (type, 7).
        if (count > 0) {
            return List.of(new SearchFilterUsagePerType(type, (int) count));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Builds a text filter for views and runs the paginated pipeline with that filter, page, size,
     * sort field and order, then maps each row. It reruns the summary pipeline with the same
     * filter to get the total across all pages. Example: page 2, perPage 10, 23 matching widgets
     * gives at most 10 items and a total of 23.
     */
    @Override
    public PageListResponse<WidgetUsingSearchFilter> retrieveUsageDetailsInDashboardWidgetsPaginated(final String searchFilterId,
                                                                                                     final int page,
                                                                                                     final int perPage,
                                                                                                     final String query,
                                                                                                     final String sortField,
                                                                                                     final String order) {
        if (searchFilterId == null || searchFilterId.isEmpty()) {
            throw new IllegalArgumentException("Search filter id cannot be null or empty");
        }
        // Pages start at 1, so page 0 or a page size of 0 are rejected before any query runs.
        if (page <= 0 || perPage <= 0) {
            throw new IllegalArgumentException("Both page and perPage parameters have to greater than zero");
        }
        final BsonDocument mongoQuery = mongoQueryBuilder.buildMongoQueryForViews(query);
        final Iterable<Document> result = viewsCollection.aggregate(
                aggregationPipelineHelper.stagesForPaginatedUsageDetailsRetrieval(
                        UsageDetailsRequestInput.create(searchFilterId, mongoQuery, null, UsageSummaryType.DASHBOARD_WIDGETS,
                                page, perPage, sortField, order)
                )
        );
        final List<WidgetUsingSearchFilter> usages = retrieveUsagesFromAggregationResultDashboardVersion(result);
        // The total comes from a second aggregation rather than from the returned rows, which only
        // cover the current page.
        final SearchFilterUsageSummary summary = new SearchFilterUsageSummary(retrieveUsagesInDashboardWidgets(searchFilterId, mongoQuery));
        return PageListResponse.create(query, new PaginatedList<>(usages, summary.countTotalUsages(), page, perPage),
                sortField, order, SearchFiltersUsageResource.DASHBOARD_ATTRIBUTES, SearchFiltersUsageResource.SETTINGS);
    }

    @Override
    public PageListResponse<ViewUsingSearchFilter> retrieveUsageDetailsInViewsPaginated(final String searchFilterId,
                                                                                        final int page,
                                                                                        final int perPage,
                                                                                        final String query,
                                                                                        final SearchFilterUsageType type,
                                                                                        final String sortField,
                                                                                        final String order) {
        if (searchFilterId == null || searchFilterId.isEmpty()) {
            throw new IllegalArgumentException("Search filter id cannot be null or empty");
        }
        if (page <= 0 || perPage <= 0) {
            throw new IllegalArgumentException("Both page and perPage parameters have to greater than zero");
        }
        // The filter targets referenced-view fields because the pipeline runs on searches and
        // joins the views each search references.
        final BsonDocument mongoQuery = mongoQueryBuilder.buildMongoQueryForReferencedViews(query);
        // The sort field gets the "referencedViews." prefix so it addresses the joined view, e.g.
        // "title" becomes "referencedViews.title"; the response still echoes the unprefixed
        // sortField.
        final Iterable<Document> result = searchesCollection.aggregate(
                aggregationPipelineHelper.stagesForPaginatedUsageDetailsRetrieval(
                        UsageDetailsRequestInput.create(searchFilterId, mongoQuery, type, UsageSummaryType.VIEWS,
                                page, perPage, "referencedViews." + sortField, order)
                )
        );
        final List<ViewUsingSearchFilter> usages = retrieveUsagesFromAggregationResult(result);
        // The same filter and type are used for the total, so it counts only views of the
        // requested type that match the query.
        final SearchFilterUsageSummary summary = new SearchFilterUsageSummary(retrieveUsagesInViews(searchFilterId, mongoQuery, type));
        return PageListResponse.create(query, new PaginatedList<>(usages, summary.countTotalUsages(), page, perPage),
                sortField, order, SearchFiltersUsageResource.SAVED_SEARCHES_ATTRIBUTES, SearchFiltersUsageResource.SETTINGS);
    }

    @Override
    public PageListResponse<EventDefinitionUsingSearchFilter> retrieveUsageDetailsInEventDefinitionsPaginated(final String searchFilterId,
                                                                                                              final int page,
                                                                                                              final int perPage,
                                                                                                              final String query,
                                                                                                              final String sortField,
                                                                                                              final String order) {

        // The pagination helper applies filter, sort, page size and page in one call and reports
        // the total itself. The id and page checks of the aggregation-based methods are not
        // repeated here, so the values go straight to the helper.
        final PaginatedList<EventDefinitionDto> list = mongoCollections.paginationHelper(eventDefinitionsCollection)
                .filter(mongoQueryBuilder.buildMongoQueryForEventDefinitions(searchFilterId, query))
                .sort(SortOrder.fromString(order).toBsonSort(sortField))
                .perPage(perPage)
                .page(page);
        // Each DTO is mapped to a usage entry, and the total is taken from the helper's pagination
        // data, not from the size of this page.
        final PaginatedList<EventDefinitionUsingSearchFilter> usages =  new PaginatedList<>(
                list.stream().map(this::retrieveUsageFromEventDefinition).collect(Collectors.toList()),
                list.pagination().total(), page, perPage);
        return PageListResponse.create(query, usages, sortField, order,
                SearchFiltersUsageResource.EVENT_DEFINITIONS_ATTRIBUTES, SearchFiltersUsageResource.SETTINGS);
    }

    @Override
    public PageListResponse<SigmaRuleUsingSearchFilter> retrieveUsageDetailsInSigmaRulesPaginated(final String searchFilterId,
                                                                                                  final int page,
                                                                                                  final int perPage,
                                                                                                  final String query,
                                                                                                  final String sortField,
                                                                                                  final String order) {
        // Follows the same path as event definitions, but against the sigma rules collection and
        // its own filter from the query builder.
        final PaginatedList<SigmaRuleDto> list = mongoCollections.paginationHelper(sigmaRulesCollection)
                .filter(mongoQueryBuilder.buildMongoQueryForSigmaRules(searchFilterId, query))
                .sort(SortOrder.fromString(order).toBsonSort(sortField))
                .perPage(perPage)
                .page(page);
        final PaginatedList<SigmaRuleUsingSearchFilter> usages = new PaginatedList<>(
                list.stream().map(this::retrieveUsageFromSigmaRule).collect(Collectors.toList()),
                list.pagination().total(), page, perPage
        );
        return PageListResponse.create(query, usages, sortField, order,
                SearchFiltersUsageResource.SIGMA_RULES_ATTRIBUTES, SearchFiltersUsageResource.SETTINGS);
    }

    /**
     * Each row's joined-view field is cast to a single Document, so every row must carry one
     * joined view rather than an array. The view's ObjectId "_id" becomes its hex string, and its
     * "type" string is turned into the enum via valueOf, which throws on an unknown name.
     */
    private List<ViewUsingSearchFilter> retrieveUsagesFromAggregationResult(final Iterable<Document> result) {
        return StreamSupport.stream(result.spliterator(), false)
                .map(doc -> (Document) doc.get(SearchFilterUsageAggregationPipelineHelper.REFERENCED_VIEWS_JOIN_FIELD_NAME))
                .map(subDoc -> ViewUsingSearchFilter.create(
                        subDoc.get("_id", ObjectId.class).toString(),
                        SearchFilterUsageType.valueOf(subDoc.get("type", String.class)),
                        subDoc.get("title", String.class),
                        subDoc.get("owner", String.class)
                ))
                .collect(Collectors.toList());
    }

    /**
     * Unlike the view rows, dashboard rows hold their fields at the top level. The widget title
     * first has to be copied out of the "titles" list into its own field so the mapping step can
     * read it.
     */
    private List<WidgetUsingSearchFilter> retrieveUsagesFromAggregationResultDashboardVersion(final Iterable<Document> result) {
        return StreamSupport.stream(result.spliterator(), false)
                .peek(doc -> extractWidgetTitleToItsOwnField(doc, "widget_title"))
                .map(doc -> WidgetUsingSearchFilter.create(
                        doc.get("_id", ObjectId.class).toString(),
                        SearchFilterUsageType.DASHBOARD_WIDGET,
                        doc.get("title", String.class),
                        doc.get("owner", String.class),
                        doc.get("query_id", String.class),
                        doc.get("widget_id", String.class),
                        doc.get("widget_title", String.class)
                ))
                .collect(Collectors.toList());
    }

    private EventDefinitionUsingSearchFilter retrieveUsageFromEventDefinition(EventDefinitionDto dto) {
        // Event definition usages carry only id, type and title; the two trailing constructor
        // arguments are empty strings.
        return new EventDefinitionUsingSearchFilter(dto.id(), SearchFilterUsageType.EVENT_DEFINITION, dto.title(), "", "");
    }

    private SigmaRuleUsingSearchFilter retrieveUsageFromSigmaRule(SigmaRuleDto dto) {
        // Same shape as the event definition mapping, with empty strings for the two trailing
        // arguments.
        return new SigmaRuleUsingSearchFilter(dto.id(), SearchFilterUsageType.SIGMA_RULE, dto.title(), "", "");
    }

    // Looks up the widget's title in the "titles" key/value list and stores it under its own field.
    private void extractWidgetTitleToItsOwnField(final Document doc, final String fieldForWidgetTitle) {
        // Missing "widget_id" or "titles" leaves the title empty. Example: widget_id "w1" with
        // titles [{k:"w0",v:"A"},{k:"w1",v:"B"}] gives "B". Non-Document entries are skipped, the
        // first matching key wins, and no match gives "".
        final String widgetId = doc.get("widget_id", String.class);
        final List<?> titles = doc.get("titles", List.class);
        String widgetTitle = "";
        if (titles != null && widgetId != null) {
            widgetTitle = titles.stream()
                    .filter(titleDoc -> titleDoc instanceof Document)
                    .map(titleDoc -> (Document) titleDoc)
                    .filter(titleDoc -> widgetId.equals(titleDoc.get("k", String.class)))
                    .map(titleDoc -> titleDoc.get("v", String.class))
                    .findFirst()
                    .orElse("");
        }
        // The field is always written, even when empty, so the mapper never finds it missing.
        doc.put(fieldForWidgetTitle, widgetTitle);
    }
}
