/*
 * Runs the searches behind dashboard widgets and packs each widget's search type results, the
 * field types of its streams and any query errors into a WidgetValueSummary. For a saved widget,
 * execute resolves the dashboard, the widget's query and its search types, then adjusts the
 * execution state: a row cap for message lists, then a per-search-type override. It runs the
 * dashboard's search synchronously and picks out the widget's results. Field types come from the
 * streams that both the query and the widget use, as far as the user may read them, over the
 * widget's time range or else the query's.
 */
package org.zennoren.plugins.report.rest;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.configuration.ReportingConfigService;
import org.zennoren.plugins.report.rest.responses.WidgetValueSummary;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.SearchExecutor;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.rest.ExecutionStateGlobalOverride;
import org.zennoren.plugins.views.search.rest.MappedFieldTypeDTO;
import org.zennoren.plugins.views.search.rest.SearchTypeExecutionState;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.graylog2.indexer.fieldtypes.MappedFieldTypesService;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class WidgetExecutor {

    /**
     * Read once in the constructor, so a later configuration change does not reach an instance
     * that already exists.
     */
    private final int messageListWidgetLimit;
    private final ViewService viewService;
    private final MappedFieldTypesService mappedFieldTypesService;
    private final SearchExecutor searchExecutor;

    @Inject
    public WidgetExecutor(ViewService viewService,
                          MappedFieldTypesService mappedFieldTypesService,
                          SearchExecutor searchExecutor,
                          ReportingConfigService reportingConfigService) {
        this.viewService = viewService;
        this.mappedFieldTypesService = mappedFieldTypesService;
        this.searchExecutor = searchExecutor;

        this.messageListWidgetLimit = reportingConfigService.read().messageListWidgetLimit();
    }

    /**
     * Starts one task per widget on a pool of chunkSize threads, so at most chunkSize widgets run
     * at once. It returns at once with futures, and a widget's failure only shows as an
     * ExecutionException from its Future.get. chunkSize must be positive, or newFixedThreadPool
     * throws IllegalArgumentException. Two equal widgets in the list make toMap throw after some
     * tasks have already been submitted.
     */
    public Map<ReportWidget, Future<WidgetValueSummary>> executeChunked(List<ReportWidget> widgets, int chunkSize, ExecutionState executionState, SearchUser searchUser) {
        final ExecutorService executor =
                Executors.newFixedThreadPool(chunkSize, new ThreadFactoryBuilder().setNameFormat("widget-executor-%d").build());

        final Map<ReportWidget, Future<WidgetValueSummary>> futures;
        try {
            futures = widgets.stream()
                    .collect(Collectors.toMap(
                            Function.identity(),
                            (widget) -> executor.submit(() -> execute(widget.dashboardId(), widget.dashboardWidgetId(), executionState, searchUser))
                    ));
        } finally {
            // no more tasks will be submitted; let the pool's threads end once submitted tasks are done
            executor.shutdown();
        }
        return futures;
    }

    /**
     * Runs the given search as is, not the dashboard's saved search, and reports only the one
     * search type's result. The caller supplies the widget's streams and time range directly
     * instead of having them looked up from a view.
     */
    public WidgetValueSummary executeForSingleSearchType(Search search, String queryId, String searchTypeId, Set<String> widgetStreams, Optional<TimeRange> widgetTimerange, ExecutionState executionState, SearchUser searchUser) {
        final SearchJob searchJob = searchExecutor.executeSync(search, searchUser, executionState);
        // Results are matched by the query id each result carries, not by map key.
        final QueryResult queryResult = searchJob.results().values().stream()
                .filter(q -> Objects.equals(q.query().id(), queryId))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Unable to find query results."));

        final Query query = findQuery(search, queryId);
        final SearchType.Result result = queryResult.searchTypes().get(searchTypeId);
        final Set<MappedFieldTypeDTO> fieldTypes = mappedFieldTypesService.fieldTypesByStreamIds(streamIdsOfWidget(query, widgetStreams, searchUser), timeRangeOfWidget(query, widgetTimerange));
        return WidgetValueSummary.create(Set.of(result), DateTime.now(DateTimeZone.UTC), fieldTypes, queryResult.errors());
    }

    WidgetValueSummary execute(String dashboardId, String widgetId, ExecutionState executionState, SearchUser searchUser) {
        // Only views of type DASHBOARD that the user can read are accepted. A missing view and an
        // unreadable one both give the same NotFoundException.
        final ViewDTO dashboard = viewService.get(dashboardId)
                .filter(view -> view.type().equals(ViewDTO.Type.DASHBOARD))
                .filter(searchUser::canReadView)
                .orElseThrow(() -> new NotFoundException("No dashboard found with id <" + dashboardId + ">"));
        final String queryId = dashboard.queryIdOfWidget(widgetId).orElseThrow(() -> new NotFoundException("Dashboard does not contain widget with id <" + widgetId + ">"));

        // A widget without a widget mapping gets an empty id set, so the search still runs but the
        // summary holds no results.
        final Set<String> searchTypeIds = dashboard.state().get(queryId).widgetMapping().getOrDefault(widgetId, Set.of());

        // The widget is taken from the saved dashboard and identified by its ID.
        final WidgetDTO widget = dashboard.state().get(queryId).widgets().stream()
                .filter(w -> w.id().equals(widgetId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Widget " + widgetId + " not found in query " + queryId + " of dashboard " + dashboardId + "!"));
        // The order matters: the message-list cap is set on the global override first, and
        // mergeGlobalOverride then copies that capped override into each search type's state.
        final ExecutionState widgetExecutionState = executionStateForWidget(widget, executionState);
        final ExecutionState newExecutionState = mergeGlobalOverride(widgetExecutionState, searchTypeIds);
        final String searchId = dashboard.searchId();
        final SearchJob searchJob = searchExecutor.executeSync(searchId, searchUser, newExecutionState);
        final QueryResult queryResult = searchJob.results().get(queryId);
        if (queryResult == null) {
            throw new IllegalStateException("Unable to find query results.");
        }
        final Set<SearchType.Result> results = searchTypeIds.stream()
                .map(searchTypeId -> queryResult.searchTypes().get(searchTypeId))
                .collect(Collectors.toSet());
        final Search search = searchJob.getSearch();
        final Set<MappedFieldTypeDTO> fieldTypes = mappedFieldTypesService.fieldTypesByStreamIds(streamIdsOfWidget(dashboard, search, queryId, widgetId, searchUser), timeRangeOfWidget(dashboard, search, queryId, widgetId));
        return WidgetValueSummary.create(results, DateTime.now(DateTimeZone.UTC), fieldTypes, queryResult.errors());
    }

    private ExecutionState executionStateForWidget(WidgetDTO widget, ExecutionState executionState) {
        // Message-list widgets always fetch the first page with the configured cap, e.g. limit 500
        // and offset 0, whatever paging the caller sent.
        if ("messages".equals(widget.type())) {
            return executionState.toBuilder()
                    .setGlobalOverride(executionState.globalOverride().toBuilder()
                            .limit(messageListWidgetLimit)
                            .offset(0)
                            .build()).build();
        }

        return executionState;
    }

    /**
     * Only acts when the global override has a limit. The override is then rebuilt from a fresh
     * builder that holds one entry per search type, each taken from the old override. For example,
     * limit 100 with ids {a, b} gives entries for a and b, both with limit 100. Without a limit,
     * the state is returned unchanged.
     */
    private ExecutionState mergeGlobalOverride(ExecutionState executionState, Set<String> searchTypeIds) {
        ExecutionState.Builder builder = executionState.toBuilder();
        //expand the declarative execution state into search type specific state as expected by the backend

        if (executionState.globalOverride() != null) {

            executionState.globalOverride().limit().ifPresent(limit -> {
                ExecutionStateGlobalOverride.Builder globalOverrideBuilder = ExecutionStateGlobalOverride.builder();
                searchTypeIds.forEach(searchTypeId -> {
                    globalOverrideBuilder.searchTypesBuilder().put(searchTypeId, SearchTypeExecutionState.from(executionState.globalOverride()));
                });
                builder.setGlobalOverride(globalOverrideBuilder.build());
            });
        }

        return builder.build();
    }

    private Set<String> streamIdsOfWidget(ViewDTO dashboard, Search search, String queryId, String widgetId, SearchUser searchUser) {
        final WidgetDTO widget = findWidget(dashboard, queryId, widgetId);
        final Query query = findQuery(search, queryId);
        return streamIdsOfWidget(query, widget.streams(), searchUser);
    }

    /**
     * Filters both the query's streams and the widget's streams through the user's stream
     * permissions, then keeps only streams found in both. For example, query {s1, s2} and widget
     * {s2, s3} give {s2}. Sets.intersection returns a view backed by the two sets.
     */
    private Set<String> streamIdsOfWidget(Query query, Set<String> widgetStreams, SearchUser searchUser) {
        final Set<String> queryStreamIds = searchUser.streams().readableOrAllIfEmpty(query.usedStreamIds());
        final Set<String> widgetStreamIds = searchUser.streams().readableOrAllIfEmpty(widgetStreams);
        return Sets.intersection(queryStreamIds, widgetStreamIds);
    }

    /**
     * Queries that are null or have a null id are skipped before the ids are compared, so they can
     * never match.
     */
    private Query findQuery(Search search, String queryId) {
        return search.queries().stream()
                .filter(q -> q != null && q.id() != null)
                .filter(q -> q.id().equals(queryId))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Unable to find query in search."));
    }

    private TimeRange timeRangeOfWidget(ViewDTO dashboard, Search search, String queryId, String widgetId) {
        final WidgetDTO widget = findWidget(dashboard, queryId, widgetId);
        final Query query = findQuery(search, queryId);
        return timeRangeOfWidget(query, widget.timerange());
    }

    /**
     * The widget's own time range wins, and the query's range is used only when the widget has
     * none.
     */
    private TimeRange timeRangeOfWidget(Query query, Optional<TimeRange> widgetTimerange) {
        return widgetTimerange.orElse(query.timerange());
    }

    /**
     * Assumes the state for queryId exists; only a missing widget within that state is turned into
     * a NotFoundException.
     */
    private WidgetDTO findWidget(ViewDTO dashboard, String queryId, String widgetId) {
        return dashboard.state().get(queryId).widgets().stream()
                .filter(w -> w.id().equals(widgetId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Unable to find widget in dashboard."));
    }
}
