/*
 * Lists the dashboards a user may read and summarizes their widgets for use in reports, in two
 * ways. `list` loads every readable dashboard through `ViewService` and reads widgets from each
 * view state. `findPaginated` runs a MongoDB aggregation over the "views" collection that flattens
 * each dashboard's per-query widgets into one array, applies attribute and title filters, sorts,
 * and then pages in memory after a permission check; a second pipeline gives the total. Both paths
 * load each dashboard's search through `SearchDomain`, skip dashboards whose search is not found,
 * and drop widgets whose query id is not in that search. Each summary records reporting
 * eligibility and the effective parameters from `ReportViewsService`.
 */
package org.zennoren.plugins.report.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Field;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.report.rest.responses.AvailableDashboardSummary;
import org.zennoren.plugins.report.rest.responses.DashboardSummary;
import org.zennoren.plugins.report.rest.responses.WidgetSummary;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.UnknownWidgetConfigDTO;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.zennoren.plugins.views.search.views.ViewStateDTO;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoEntity;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvailableWidgetsService {
    private static final Logger LOG = LoggerFactory.getLogger(org.zennoren.plugins.report.rest.AvailableWidgetsService.class);
    /**
     * Two filterable attributes: `_id`, related to the dashboards collection, and `owner`, related
     * to users by username. They feed `DbQueryCreator`, which turns filter strings into a query,
     * and are also returned to the client in every paginated response.
     */
    private static final List<EntityAttribute> attributes = List.of(
            EntityAttribute.builder()
                    .id("_id")
                    .type(SearchQueryField.Type.OBJECT_ID)
                    .title("Dashboard")
                    .filterable(true)
                    .relatedCollection("dashboards")
                    .build(),
            EntityAttribute.builder()
                    .id("owner")
                    .title("Created By")
                    .filterable(true)
                    .relatedCollection("users")
                    .relatedProperty("username")
                    .build()
    );
    /**
     * Restricts documents in the views collection to those whose type equals DASHBOARD.
     */
    private static final Bson DASHBOARD_FILTER = Filters.eq("type", ViewDTO.Type.DASHBOARD);
    /**
     * Used both as the sort field when loading all dashboards and as the top-level field matched
     * by the title regex.
     */
    private static final String DEFAULT_SEARCH_FIELD = "title";
    static final String DEFAULT_SORT_FIELD = "title";
    static final String DEFAULT_SORT_DIRECTION = "asc";

    /**
     * Default sort returned to clients: "asc" is upper-cased with the root locale to "ASC", so
     * `valueOf` resolves `Direction.ASC` whatever the JVM locale is.
     */
    static final EntityDefaults settings = EntityDefaults.builder()
            .sort(Sorting.create(DEFAULT_SORT_FIELD, Sorting.Direction.valueOf(DEFAULT_SORT_DIRECTION.toUpperCase(Locale.ROOT))))
            .build();


    private final ViewService viewService;
    private final ReportViewsService reportViewsService;
    private final IsWidgetEligibleForReporting isWidgetEligibleForReporting;
    private final SearchDomain searchDomain;
    private final DbQueryCreator dbQueryCreator;
    /**
     * Typed as `ViewDTO`, but the aggregations map their output into the private records at the
     * end of this class.
     */
    private final MongoCollection<ViewDTO> collection;

    @Inject
    public AvailableWidgetsService(ViewService viewService,
                                   ReportViewsService reportViewsService,
                                   IsWidgetEligibleForReporting isWidgetEligibleForReporting,
                                   MongoCollections mongoCollections,
                                   SearchDomain searchDomain) {
        this.viewService = viewService;
        this.reportViewsService = reportViewsService;
        this.isWidgetEligibleForReporting = isWidgetEligibleForReporting;
        this.searchDomain = searchDomain;
        this.collection = mongoCollections.collection("views", ViewDTO.class);

        // Built once with the default sort field and the shared attribute list, so filters
        // accepted here match the attributes advertised in responses.
        this.dbQueryCreator = new DbQueryCreator(DEFAULT_SORT_FIELD, attributes);
    }

    /**
     * Builds one `DashboardSummary` per readable dashboard whose search loads. Widgets are grouped
     * by the key of each view-state entry, which is also looked up as a query id.
     */
    public Set<DashboardSummary> list(SearchUser searchUser) {
        final var dashboards = allDashboardsForCurrentUser(searchUser);

        return dashboards.stream()
                .flatMap(dashboard -> searchDomain.getForUser(dashboard.searchId(), searchUser)
                        .map(search -> {
                                    // `Collectors.toMap` throws `IllegalStateException` if the
                                    // search has two queries with the same id.
                                    final Map<String, Query> queriesMap = search.queries().stream()
                                            .collect(Collectors.toMap(Query::id, query -> query));

                                    // Has a key for every query of the search; the value is empty
                                    // when the dashboard state has no entry for that query or that
                                    // entry has no title.
                                    final Map<String, Optional<String>> queryTitles = queriesMap.keySet().stream()
                                            .collect(Collectors.toMap(
                                                    Function.identity(),
                                                    queryId -> Optional.ofNullable(dashboard.state().get(queryId)).flatMap(ViewStateDTO::title)
                                            ));

                                    // State entries whose key is not a query of the search are
                                    // dropped with a warning; each remaining entry maps to the set
                                    // of summaries of its widgets.
                                    final var widgets = dashboard.state().entrySet().stream()
                                            .filter(entry -> widgetHasQuery(entry.getKey(), queriesMap, dashboard))
                                            .collect(Collectors.toMap(
                                                    Map.Entry::getKey,
                                                    entry -> {
                                                        final Query query = queriesMap.get(entry.getKey());

                                                        // Indexes the query's search types so widget
                                                        // mappings can resolve their ids; duplicate ids
                                                        // throw here too.
                                                        final Map<String, SearchType> searchTypesById = query.searchTypes().stream()
                                                                .collect(Collectors.toMap(SearchType::id, searchType -> searchType));

                                                        return entry.getValue().widgets().stream()
                                                                .map(widget -> summarizeWidget(widget, entry.getValue(), query, search, searchTypesById))
                                                                .collect(Collectors.toSet());
                                                    }
                                            ));
                                    return Stream.of(DashboardSummary.create(dashboard.id(), dashboard.title(), dashboard.searchId(), widgets, queryTitles));
                                }
                        )
                        .orElseGet(() -> {
                            LOG.warn("Unable to find search <" + dashboard.searchId() + "> for dashboard <" + dashboard.id() + "> - skipping dashboard!");
                            return Stream.empty();
                        }))
                .collect(Collectors.toSet());
    }

    /**
     * Fetches every readable dashboard in one page. Page 1 with `Integer.MAX_VALUE` per page
     * disables paging, the empty `SearchQuery` applies no text filter, and `canReadView` does the
     * permission check.
     */
    @VisibleForTesting
    PaginatedList<ViewDTO> allDashboardsForCurrentUser(SearchUser searchUser) {
        return viewService.searchPaginatedByType(
                ViewDTO.Type.DASHBOARD,
                new SearchQuery(""),
                searchUser::canReadView, SortOrder.ASCENDING, DEFAULT_SEARCH_FIELD,
                1,
                Integer.MAX_VALUE);
    }

    /**
     * Returns one page of readable dashboards with their widgets. Steps: build the title and
     * attribute filters, run the data and count aggregations, keep permitted dashboards, cut out
     * the requested page, resolve each search, and filter widgets by title.
     */
    public PageListResponse<AvailableDashboardSummary> findPaginated(String searchQuery, List<String> filters, SearchUser searchUser, SortOrder order, String sortField, int page, int perPage) {

        // The two predicates apply the same permission check; they are separate because the two
        // pipelines deserialize into different record types.
        final Predicate<AvailableDashboardResult> permissionCheck = result -> searchUser.isPermitted("dashboards:read", result.id());
        final Predicate<DashboardIdOnly> totalPermissionCheck = result -> searchUser.isPermitted("dashboards:read", result.id());
        // A null or empty query becomes an empty `Optional`, which disables both the Mongo title
        // match and the in-memory title checks.
        final Optional<String> optSearchQuery = Optional.ofNullable(Strings.emptyToNull(searchQuery));
        // Quoting makes regex metacharacters literal, and the surrounding `.*` makes `matches()`
        // act as a case-insensitive "contains". For example, "cpu (1)" matches the title "My CPU
        // (1) load".
        final Optional<Pattern> titlePattern = optSearchQuery
                .map(Pattern::quote)
                .map(pattern -> Pattern.compile(".*" + pattern + ".*", Pattern.CASE_INSENSITIVE));

        // Filters.empty() matches everything, so the pipeline's final match stage is a no-op when
        // there is no query.
        final Bson titleFilter = optSearchQuery.map(this::titleFilterFor).orElse(Filters.empty());
        final Bson filter = this.dbQueryCreator.createDbQuery(filters, "");

        // The aggregation is lazy; documents are pulled only as the stream below consumes them.
        final AggregateIterable<AvailableDashboardResult> dashboards = collection.aggregate(
                reportingWidgetPipeline(order.toBsonSort(sortField), filter, titleFilter), AvailableDashboardResult.class
        );

        // Try-with-resources closes both cursors, including when an exception is thrown during
        // mapping.
        try (final var dashboardsStream = MongoUtils.stream(dashboards);
             final var countPipelineStream = MongoUtils.stream(collection.aggregate(countPipeline(filter, titleFilter), DashboardIdOnly.class))) {
            // The permission check runs before skip and limit, so pages hold only readable
            // dashboards. For example, page 3 with 10 per page skips the first 20 readable
            // dashboards.
            final List<AvailableDashboardSummary> dashboardSummaries = paginate(dashboardsStream, page, perPage, permissionCheck)
                    .flatMap(dashboard -> searchDomain.getForUser(dashboard.searchId(), searchUser)
                            .map(search -> {
                                        final Map<String, Query> queriesMap = search.queries().stream()
                                                .collect(Collectors.toMap(Query::id, Function.identity()));

                                        // Evaluated once per dashboard; true when there is no
                                        // query, and false for a null dashboard title.
                                        final Boolean dashboardMatches = titlePattern
                                                .map(pattern -> dashboard.title() != null && pattern.matcher(dashboard.title()).matches())
                                                .orElse(true);

                                        // If the dashboard title matches, every widget is kept.
                                        // Otherwise only widgets whose own title matches are kept.
                                        // With no query, all widgets pass.
                                        final Predicate<AvailableWidgetResult> dashboardOrWidgetTitleMatches = widget -> titlePattern
                                                .map(pattern -> dashboardMatches ||
                                                        (widget.title() != null &&
                                                                pattern.matcher(widget.title()).matches()))
                                                .orElse(true);


                                        // Widget order from the aggregation is kept in the
                                        // resulting list.
                                        final var widgets = dashboard.widgets().stream()
                                                .filter(widget -> widgetHasQuery(widget.queryId(), queriesMap, dashboard))
                                                .filter(dashboardOrWidgetTitleMatches)
                                                .map(widget -> {
                                                    final Query query = queriesMap.get(widget.queryId());

                                                    final Map<String, SearchType> searchTypesById = query.searchTypes().stream()
                                                            .collect(Collectors.toMap(SearchType::id, searchType -> searchType));

                                                    return summarizeWidget(widget, query, search, searchTypesById);
                                                })
                                                .toList();

                                        // The owner may be absent from the document, so it is
                                        // wrapped as optional.
                                        return Stream.of(AvailableDashboardSummary.create(dashboard.id(), dashboard.title(), widgets, Optional.ofNullable(dashboard.owner()), dashboard.searchId(), dashboard.lastUpdatedAt()));
                                    }
                            )
                            .orElseGet(() -> {
                                LOG.warn("Unable to find search <" + dashboard.searchId() + "> for dashboard <" + dashboard.id() + "> - skipping dashboard!");
                                return Stream.empty();
                            }))
                    .toList();

            // Counts the permitted dashboards from the count pipeline, which shares the filter
            // stages of the data pipeline. `Math.toIntExact` throws `ArithmeticException` if the
            // count exceeds the int range.
            final long total = countPipelineStream.filter(totalPermissionCheck).count();
            final PaginatedList<AvailableDashboardSummary> paginatedDashboards = new PaginatedList<>(dashboardSummaries, Math.toIntExact(total), page, perPage);

            // Echoes the raw query, sort field and order back to the client together with the
            // attribute list and default settings.
            return PageListResponse.create(searchQuery, paginatedDashboards.pagination(), paginatedDashboards.pagination().total(), sortField, order, dashboardSummaries, attributes, settings);
        }
    }

    /**
     * Matches dashboards whose own title, or any flattened widget title, contains the quoted
     * query, ignoring case via the "i" option. It runs after the widgets are flattened, so
     * "widgets.title" exists.
     */
    private Bson titleFilterFor(String searchQuery) {
        final String pattern = Pattern.quote(searchQuery);
        return Filters.or(
                Filters.regex(DEFAULT_SEARCH_FIELD, pattern, "i"),
                Filters.regex("widgets.title", pattern, "i")
        );
    }

    /**
     * Pages numbered below 1 are treated as page 1. The long multiplication keeps large page
     * offsets from overflowing int. A negative `perPage` makes skip or limit throw
     * `IllegalArgumentException`.
     */
    private <T> Stream<T> paginate(Stream<T> stream, int page, int perPage, Predicate<T> predicate) {
        return stream
                .filter(predicate)
                .skip((long) perPage * Math.max(0, page - 1))
                .limit(perPage);
    }

    /**
     * Summary for an aggregation result. The effective parameters are the union over the widget's
     * search-type ids, with duplicates collapsed by the set; eligibility is decided from the type
     * string alone.
     */
    private WidgetSummary summarizeWidget(AvailableWidgetResult widget, Query query, Search search, Map<String, SearchType> searchTypesById) {
        final var effectiveParameters = widget.searchTypes().stream()
                .map(searchTypesById::get)
                .flatMap(searchType -> reportViewsService.effectiveParameters(search, query, searchType).stream())
                .collect(Collectors.toSet());

        return WidgetSummary.create(
                widget.id(),
                Optional.ofNullable(widget.title()),
                widget.type(),
                isWidgetEligibleForReporting.test(widget.type()),
                widget.config(),
                effectiveParameters
        );
    }

    /**
     * Summary for a widget taken from a view state. Its search-type ids come from the state's
     * widget mapping, and a widget without a mapping gets no parameters. The title comes from the
     * state's title map.
     */
    private WidgetSummary summarizeWidget(WidgetDTO widget, ViewStateDTO page, Query query, Search search, Map<String, SearchType> searchTypesById) {
        final var searchTypes = page.widgetMapping().get(widget.id());

        final var effectiveParameters = Optional.ofNullable(searchTypes).orElse(Collections.emptySet()).stream()
                .map(searchTypesById::get)
                .flatMap(searchType -> reportViewsService.effectiveParameters(search, query, searchType).stream())
                .collect(Collectors.toSet());

        return WidgetSummary.create(
                widget.id(),
                page.titles().widgetTitle(widget.id()),
                widget.type(),
                isWidgetEligibleForReporting.test(widget),
                widget.config(),
                effectiveParameters
        );
    }

    /**
     * These overloads only pick the dashboard title for the warning; the check itself is whether
     * the given id is a key in the query map.
     */
    private boolean widgetHasQuery(String widgetId, Map<String, Query> queriesMap, AvailableDashboardResult dashboard) {
        return widgetHasQuery(widgetId, queriesMap, dashboard.title());
    }

    private boolean widgetHasQuery(String widgetId, Map<String, Query> queriesMap, ViewDTO dashboard) {
        return widgetHasQuery(widgetId, queriesMap, dashboard.title());
    }

    private boolean widgetHasQuery(String widgetId, Map<String, Query> queriesMap, String dashboardTitle) {
        final boolean hasQuery = queriesMap.containsKey(widgetId);
        if (!hasQuery) {
            // A miss is logged and reported as false, so callers filter the entry out instead of
            // failing on a null query.
            LOG.warn("The query for widget [{}] in dashboard [{}] is missing. Widget will not be available for use in report.", widgetId, dashboardTitle);
        }
        return hasQuery;
    }

    /**
     * For every state entry (k is the query id, v is the view state), maps each widget to a
     * document with id, type, config, `query_id` = k, the title from v's widget-title map whose
     * key equals the widget id, and the search types from v's `widget_mapping` under that id.
     * `$arrayElemAt` index 0 on a filtered array yields a missing field when no key matches. The
     * result is an array of arrays, one per query.
     */
    private static final Bson pullUpWidgets = Aggregates.addFields(
            new Field("widgetsArray", new Document("$map",
                    new Document("input", new Document("$objectToArray", "$state"))
                            .append("as", "outer")
                            .append("in", new Document("$map",
                                    new Document("input", "$$outer.v.widgets")
                                            .append("as", "widget")
                                            .append("in", new Document("id", "$$widget.id")
                                                    .append("type", "$$widget.type")
                                                    .append("config", "$$widget.config")
                                                    .append("query_id", "$$outer.k")
                                                    .append("title", new Document("$arrayElemAt",
                                                            List.of(new Document("$map",
                                                                            new Document("input", new Document("$filter",
                                                                                    new Document("input", new Document("$objectToArray", "$$outer.v.titles.widget"))
                                                                                            .append("as", "title")
                                                                                            .append("cond", new Document("$eq", List.of("$$title.k", "$$widget.id")))
                                                                            ))
                                                                                    .append("as", "filteredTitle")
                                                                                    .append("in", "$$filteredTitle.v")
                                                                    ),
                                                                    0
                                                            )
                                                    ))
                                                    .append("search_types", new Document("$arrayElemAt",
                                                            List.of(new Document("$map",
                                                                            new Document("input", new Document("$filter",
                                                                                    new Document("input", new Document("$objectToArray", "$$outer.v.widget_mapping"))
                                                                                            .append("as", "mapping")
                                                                                            .append("cond", new Document("$eq", List.of("$$mapping.k", "$$widget.id")))
                                                                            ))
                                                                                    .append("as", "filteredTitle")
                                                                                    .append("in", "$$filteredTitle.v")
                                                                    ),
                                                                    0
                                                            )
                                                    ))
                                            )
                            ))
            ))
    );

    /**
     * Concatenates the per-query arrays into one flat widgets array, starting from an empty list.
     * For example, [[a, b], [c]] becomes [a, b, c].
     */
    private static final Bson reduceWidgets = Aggregates.addFields(
            new Field("widgets", new Document("$reduce",
                    Map.of(
                            "input", "$widgetsArray",
                            "initialValue", List.of(),
                            "in", Map.of("$concatArrays", List.of("$$value", "$$this"))
                    )
            ))
    );

    /**
     * Keeps only the fields read into `AvailableDashboardResult`, dropping the bulky state and the
     * intermediate `widgetsArray`.
     */
    private static final Bson extractFields = Aggregates.project(
            Projections.include(List.of(
                    "_id",
                    "widgets",
                    "title",
                    "owner",
                    "search_id",
                    "last_updated_at"
            ))
    );

    private static final Bson dashboardFilter = Aggregates.match(DASHBOARD_FILTER);


    /**
     * The type and attribute filters run before the reshaping stages so fewer documents are
     * reshaped. The title match must come last because it reads the flattened `widgets.title`.
     * Both pipelines share these stages, so the count and the page see the same dashboards.
     */
    private List<Bson> commonPipeline(Bson filter, Bson titleFilter) {
        return List.of(
                dashboardFilter,
                Aggregates.match(filter),
                pullUpWidgets,
                reduceWidgets,
                extractFields,
                Aggregates.match(titleFilter)
        );
    }

    /**
     * Sorting is the final stage and applies only to documents that passed every match.
     */
    private List<Bson> reportingWidgetPipeline(Bson sort, Bson filter, Bson titleFilter) {
        return ImmutableList.<Bson>builder()
                .addAll(commonPipeline(filter, titleFilter))
                .add(Aggregates.sort(sort))
                .build();
    }

    /**
     * `_id` is kept by default by the include projection, and it is the only field
     * `DashboardIdOnly` reads.
     */
    private List<Bson> countPipeline(Bson filter, Bson titleFilter) {
        return ImmutableList.<Bson>builder()
                .addAll(commonPipeline(filter, titleFilter))
                .add(Aggregates.project(Projections.include("id")))
                .build();
    }

    /**
     * Count-pipeline row carrying only the Mongo `_id`, used for the permission check before
     * counting.
     */
    private record DashboardIdOnly(@JsonProperty("_id") String id) {
        @Override
        @JsonProperty("_id")
        public String id() {
            return id;
        }
    }

    /**
     * Shape of each document produced by the reporting pipeline; `id` is bound to Mongo's `_id`.
     */
    private record AvailableDashboardResult(@JsonProperty("_id") String id, String title,
                                            String searchId,
                                            String owner,
                                            List<AvailableWidgetResult> widgets,
                                            DateTime lastUpdatedAt
    ) implements MongoEntity {
        @Override
        @JsonProperty("_id")
        public String id() {
            return id;
        }
    }

    /**
     * The config is deserialized polymorphically, using the sibling "type" property as the type
     * name. Unknown types fall back to `UnknownWidgetConfigDTO`, and `visible = true` keeps "type"
     * populated in the record.
     */
    private record AvailableWidgetResult(String id, String type, String queryId, String title,
                                         @JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
                                                 include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
                                                 property = "type",
                                                 visible = true,
                                                 defaultImpl = UnknownWidgetConfigDTO.class)
                                         WidgetConfigDTO config,
                                         Set<String> searchTypes) {

        /**
         * `search_types` is absent when the widget has no mapping entry; an empty set keeps the
         * streams in `summarizeWidget` working.
         */
        public Set<String> searchTypes() {
            return searchTypes != null ? searchTypes : Collections.emptySet();
        }
    }
}
