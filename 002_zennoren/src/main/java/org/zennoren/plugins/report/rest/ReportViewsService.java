/*
 * Works out which search parameters the widgets of a report use. For each report widget it loads
 * the dashboard view and the user's copy of that dashboard's search, finds the query holding the
 * widget, and maps the widget to its search types. It then parses the query strings of that query
 * and of each search type for parameter references. Only declared parameters that are referenced
 * are returned, and a referenced name the search does not declare aborts with an exception. A
 * dashboard that is missing or unreadable, or a widget that is absent from the saved view, gives
 * no parameters rather than an error.
 */
package org.zennoren.plugins.report.rest;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.elasticsearch.ElasticsearchQueryString;
import org.zennoren.plugins.views.search.elasticsearch.QueryStringParser;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.errors.PermissionException;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.zennoren.plugins.views.search.views.ViewStateDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportViewsService {
    private static final Logger LOG = LoggerFactory.getLogger(ReportViewsService.class);

    private final ViewService viewService;
    private final SearchDomain searchDomain;

    @Inject
    public ReportViewsService(ViewService viewService, SearchDomain searchDomain) {
        this.viewService = viewService;
        this.searchDomain = searchDomain;
    }

    /**
     * The caller's filter runs on the loaded view first. The view is then kept only if a widget
     * with this id exists in any of its states, so a failed filter and a missing widget both give
     * an empty Optional.
     */
    public Optional<ViewDTO> findByWidgetId(String widgetId, String dashboardId, Predicate<ViewDTO> filter) {
        final Optional<ViewDTO> dashboard = viewService.get(dashboardId).filter(filter);
        return dashboard.filter(d -> d.state().values().stream()
                .flatMap(s -> s.widgets().stream())
                .anyMatch(w -> w.id().equals(widgetId)));
    }

    /**
     * Parameters are gathered into a set first, so a parameter used by several widgets appears
     * once. Collectors.toMap still throws IllegalStateException if two unequal parameters share a
     * name.
     */
    public Map<String, Parameter> getReportParameters(ReportConfiguration reportConfiguration, SearchUser searchUser) {
        Set<Parameter> parameters = reportConfiguration.widgets().stream()
                .flatMap(widget -> parametersForWidget(searchUser, widget).stream())
                .collect(Collectors.toSet());
        return parameters.stream().collect(Collectors.toMap(Parameter::name, p -> p));
    }

    /**
     * Needs the dashboard view together with the search that view refers to. The widget's query id
     * is looked up in the view and then matched against the queries of that search.
     */
    public Set<Parameter> parametersForWidget(String widgetId, ViewDTO dashboard, Search dashboardSearch) {
        final Optional<ViewStateDTO> queryContainingWidgetId = dashboard.findQueryContainingWidgetId(widgetId);
        // A widget missing from the view is treated as stale report configuration: it is logged
        // and skipped, not failed.
        if (queryContainingWidgetId.isEmpty()) {
            LOG.warn("Expected widget <{}> not found in dashboard <{}>. Assuming outdated report configuration and skipping the widget.", widgetId, dashboard.id());
            return Collections.emptySet();
        }

        final ViewStateDTO state = queryContainingWidgetId.get();
        // Unlike the check above, these two lookups throw NotFoundException, which JAX-RS turns
        // into a 404.
        final String queryId = dashboard.queryIdOfWidget(widgetId).orElseThrow(
                () -> new NotFoundException("Dashboard does not contain widget with id <" + widgetId + ">")
        );
        final Query query = dashboardSearch.queries().stream()
                .filter(q -> q.id().equals(queryId))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(
                        "Dashboard does not contain widget with id <" + widgetId + ">, missing query <" + queryId + "> in search"));

        // Indexes the query's search types by id for the mapping lookup below. Collectors.toMap
        // throws if two search types share an id.
        final Map<String, SearchType> searchTypesById = query.searchTypes()
                .stream()
                .collect(Collectors.toMap(SearchType::id, searchType -> searchType));

        final Set<String> searchTypes = state.widgetMapping().get(widgetId);

        // A widget with no entry in the widget mapping yields null here, which becomes an empty
        // set and so no parameters.
        return Optional.ofNullable(searchTypes)
                .orElse(Collections.emptySet())
                .stream()
                .map(searchTypesById::get)
                .flatMap(searchType -> effectiveParameters(dashboardSearch, query, searchType).stream())
                .collect(Collectors.toSet());
    }

    /**
     * Serves the report-wide path. Every failure to reach the dashboard or its search returns an
     * empty set, so one unreachable dashboard does not fail the whole report.
     */
    private Set<Parameter> parametersForWidget(SearchUser searchUser, ReportWidget widget) {
        Optional<ViewDTO> dashboardDTO = viewService.get(widget.dashboardId());
        if (dashboardDTO.isEmpty()) {
            LOG.warn("No dashboard found with id <" + widget.dashboardId() + ">. Assuming outdated report configuration and skipping the dashboard.");
            return Set.of();
        }

        try {
            // An empty result from getForUser and a PermissionException are both treated as "no
            // parameters".
            final Optional<Search> search = dashboardDTO.flatMap(dashboard -> searchDomain.getForUser(dashboard.searchId(), searchUser));
            if (search.isEmpty()) {
                return Set.of();
            } else {
                return parametersForWidget(widget.dashboardWidgetId(), dashboardDTO.get(), search.get());
            }
        } catch (PermissionException pex) {
            // the user is not allowed to access the dashboard's search
            return Set.of();
        }

    }

    /**
     * Returns early when the search declares no parameters, so in that case no query string is
     * parsed and the undeclared-name check never runs.
     */
    public ImmutableSet<Parameter> effectiveParameters(Search search, Query query, SearchType searchType) {
        if (search.parameters().isEmpty()) {
            return ImmutableSet.of();
        }
        final QueryStringParser queryStringParser = new QueryStringParser();

        // Looks at the query's own query and at the search type's optional query. Only
        // Elasticsearch query strings are parsed; any other query type adds no names.
        final Set<String> usedParameterNames = ImmutableSet.of(Optional.of(query.query()), searchType.query()).stream()
                .flatMap(Optional::stream)
                .filter(q -> q instanceof ElasticsearchQueryString)
                .map(BackendQuery::queryString)
                .map(queryStringParser::parse)
                .flatMap(queryMetadata -> queryMetadata.usedParameterNames().stream())
                .collect(Collectors.toSet());
        final Set<String> declaredParameterNames = search.parameters().stream().map(Parameter::name).collect(Collectors.toSet());

        // Names used but not declared, e.g. used {a, b} with declared {a} gives {b}, and the
        // exception below is thrown.
        final Set<String> undeclaredParameters = Sets.difference(usedParameterNames, declaredParameterNames);

        if (!undeclaredParameters.isEmpty()) {
            throw new IllegalStateException("Found undeclared parameters in search <" + search.id() + ">: " + undeclaredParameters);
        }

        // Keeps the search's own parameter objects, in the order the search lists them, limited to
        // names that were actually used.
        return search.parameters().stream()
                .filter(parameter -> usedParameterNames.contains(parameter.name()))
                .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableSet::copyOf));
    }
}
