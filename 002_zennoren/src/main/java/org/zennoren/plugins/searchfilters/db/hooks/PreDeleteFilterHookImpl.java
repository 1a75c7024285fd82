/*
 * Rewrites the entities that use a search filter before that filter is deleted, so no reference to
 * it remains. The usage retriever supplies four lists: dashboard widgets, searches behind views,
 * event definitions and sigma rules. For each usage the stored entity is reloaded, its filter
 * lists are rebuilt through adaptFilters, and the result is saved back. Whether a matching
 * reference is dropped or turned into its inline form depends on the user's permission on the
 * entity holding it.
 */
package org.zennoren.plugins.searchfilters.db.hooks;

import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.SearchFilterableConfig;
import org.zennoren.plugins.searchfilters.db.PreDeleteFilterHook;
import org.zennoren.plugins.searchfilters.db.SearchFiltersUsageRetriever;
import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.EventDefinitionUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;
import org.zennoren.plugins.searchfilters.model.usage.SigmaRuleUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.ViewUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.WidgetUsingSearchFilter;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.db.SearchDbService;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchfilters.model.ReferencedQueryStringSearchFilter;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.views.ViewLike;
import org.zennoren.plugins.views.search.views.ViewService;
import org.zennoren.plugins.views.search.views.ViewStateDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.graylog2.rest.models.tools.responses.PageListResponse;

public class PreDeleteFilterHookImpl implements PreDeleteFilterHook {
    private final ViewService viewService;
    private final SearchDbService searchDbService;
    private final DBEventDefinitionService eventDefinitionService;
    private final DBSigmaRuleService sigmaRuleService;
    private final SearchFiltersUsageRetriever searchFiltersUsageRetriever;

    @Inject
    public PreDeleteFilterHookImpl(ViewService viewService,
                                   SearchDbService searchDbService,
                                   DBEventDefinitionService eventDefinitionService,
                                   DBSigmaRuleService sigmaRuleService,
                                   SearchFiltersUsageRetriever searchFiltersUsageRetriever) {
        this.viewService = viewService;
        this.searchDbService = searchDbService;
        this.eventDefinitionService = eventDefinitionService;
        this.sigmaRuleService = sigmaRuleService;
        this.searchFiltersUsageRetriever = searchFiltersUsageRetriever;
    }

    @Override
    public void preDelete(SearchFilter deletedFilter, SearchUser searchUser) {
        // Page 1 with a page size of Integer.MAX_VALUE, no query and title ascending asks for all
        // usages in a single page. Only elements() of each response is read below.
        final PageListResponse<WidgetUsingSearchFilter> widgetUsages = searchFiltersUsageRetriever.retrieveUsageDetailsInDashboardWidgetsPaginated(deletedFilter.id(), 1, Integer.MAX_VALUE, null, "title", "asc");
        // View usages are narrowed to SearchFilterUsageType.SEARCH, unlike the other three
        // lookups, which take no usage type.
        final PageListResponse<ViewUsingSearchFilter> viewsUsages = searchFiltersUsageRetriever.retrieveUsageDetailsInViewsPaginated(deletedFilter.id(), 1, Integer.MAX_VALUE, null, SearchFilterUsageType.SEARCH, "title", "asc");
        final PageListResponse<EventDefinitionUsingSearchFilter> eventDefinitionUsages = searchFiltersUsageRetriever.retrieveUsageDetailsInEventDefinitionsPaginated(deletedFilter.id(), 1, Integer.MAX_VALUE, null, "title", "asc");
        final PageListResponse<SigmaRuleUsingSearchFilter> sigmaRuleUsages = searchFiltersUsageRetriever.retrieveUsageDetailsInSigmaRulesPaginated(deletedFilter.id(), 1, Integer.MAX_VALUE, null, "title", "asc");

        // The view is reloaded and the widget looked up by id; if either is gone the usage is
        // skipped. Otherwise the whole state map is rebuilt and the view updated, with the action
        // chosen by whether the user can update that view.
        widgetUsages.elements().forEach(usage -> viewService.get(usage.id()).ifPresent(
                view -> view.findWidgetById(usage.widgetId()).ifPresent(
                        widget -> viewService.update(view.toBuilder().state(adaptViewState(view.state(), widget, deletedFilter, getActionType(searchUser, usage.asViewLike()))).build()))));
        // For view usages the filters sit in the queries of the view's search, so the search is
        // loaded through searchId and saved with adapted queries; the view itself is not written.
        viewsUsages.elements().forEach(usage -> viewService.get(usage.id()).ifPresent(
                viewDTO -> searchDbService.get(viewDTO.searchId()).ifPresent(
                        search -> searchDbService.save(search.toBuilder().queries(adaptQueries(search, deletedFilter, getActionType(searchUser, usage.asViewLike()))).build()))));
        // The action for event definitions is chosen inside adaptEventDefinition from the delete
        // permission, not from view permissions.
        eventDefinitionUsages.elements().forEach(usage -> eventDefinitionService.get(usage.id()).ifPresent(
                eventDefinitionDto -> eventDefinitionService.save(adaptEventDefinition(eventDefinitionDto, deletedFilter, searchUser))));
        // Besides the sigma rule itself, the event definition belonging to it is adapted as well
        sigmaRuleUsages.elements().forEach(usage -> sigmaRuleService.get(usage.id()).ifPresent(
                sigmaRuleDto -> {
                    // The rule is saved first, then its event definition is loaded by
                    // eventDefinitionId; if that definition is missing, only the rule changes.
                    sigmaRuleService.save(adaptSigmaRule(sigmaRuleDto, deletedFilter, searchUser));
                    eventDefinitionService.get(sigmaRuleDto.eventDefinitionId()).ifPresent(
                            eventDefinitionDto -> eventDefinitionService.save(adaptEventDefinition(eventDefinitionDto, deletedFilter, searchUser))
                    );
                }
        ));
    }

    /**
     * Determines whether to remove the search filter or replace it inline based on the user's permissions.
     *
     * @param searchUser the user initiating the action
     * @param usage      the view or view-like object that is using the filter
     * @return the action to remove or replace the filter
     */
    private FilterAction getActionType(SearchUser searchUser, ViewLike usage) {
        // Users allowed to update the view lose the reference outright; others get the inline form
        // in its place.
        return searchUser.canUpdateView(usage) ? FilterAction.REMOVE : FilterAction.REPLACE_WITH_INLINE;
    }

    /**
     * Collecting into an ImmutableSet means queries that become equal after adaptation collapse
     * into one.
     */
    private ImmutableSet<Query> adaptQueries(Search search, SearchFilter filter, FilterAction action) {
        return search.queries().stream()
                .map(query -> adaptQuery(filter, query, action))
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Only the filter list is replaced; everything else is carried over by toBuilder.
     */
    private Query adaptQuery(SearchFilter filter, Query query, FilterAction action) {
        final List<UsedSearchFilter> filters = adaptFilters(query.filters(), filter, action);
        return query.toBuilder().filters(filters).build();
    }

    /**
     * Input order is kept and empty results are dropped. Example: [A, ref(X), B] with X deleted
     * gives [A, B] under REMOVE and [A, inline(X), B] under REPLACE_WITH_INLINE.
     */
    private List<UsedSearchFilter> adaptFilters(List<UsedSearchFilter> filters, SearchFilter deletedFilter, FilterAction action) {
        return filters.stream().map(f -> adaptFilter(f, action, deletedFilter))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Only a ReferencedQueryStringSearchFilter whose id equals the deleted filter's id reaches the
     * action; inline filters and references to other filters pass through unchanged.
     */
    private Optional<? extends UsedSearchFilter> adaptFilter(UsedSearchFilter thisFilter, FilterAction action, SearchFilter deletedFilter) {
        if (thisFilter instanceof ReferencedQueryStringSearchFilter referencedFilter) {
            if (referencedFilter.id().equals(deletedFilter.id())) {
                return action.performAction(referencedFilter);
            }
        }
        return Optional.of(thisFilter);
    }

    /**
     * Every entry keeps its key; only values that contain the target widget are rebuilt.
     */
    private Map<String, ViewStateDTO> adaptViewState(Map<String, ViewStateDTO> state, WidgetDTO widget, SearchFilter filter, FilterAction action) {
        return state.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> adaptValue(entry.getValue(), widget, filter, action)));
    }

    private ViewStateDTO adaptValue(ViewStateDTO value, WidgetDTO widget, SearchFilter filter, FilterAction action) {
        // Widgets are matched with equals against the widget found by id. The rebuilt set comes
        // from Collectors.toSet, so its iteration order is not kept.
        if (value.widgets().contains(widget)) {
            return value.toBuilder().widgets(
                    value.widgets().stream()
                    .map(w -> adaptWidget(w, widget, filter, action))
                    .collect(Collectors.toSet())
            ).build();
        }
        return value;
    }

    private WidgetDTO adaptWidget(WidgetDTO thisWidget, WidgetDTO widgetToUpdate, SearchFilter filter, FilterAction action) {
        // Only the matched widget gets new filters; the other widgets in the state are returned as
        // they are.
        if (thisWidget.equals(widgetToUpdate)) {
            return thisWidget.toBuilder().filters(adaptFilters(thisWidget.filters(), filter, action)).build();
        }
        return thisWidget;
    }

    /**
     * Users holding eventdefinitions:delete for this definition's id lose the reference; everyone
     * else gets the inline form.
     */
    private EventDefinitionDto adaptEventDefinition(EventDefinitionDto thisEventDefinition, SearchFilter filter, SearchUser searchUser) {
        final FilterAction action = searchUser.isPermitted("eventdefinitions:delete", thisEventDefinition.id())
                ? FilterAction.REMOVE : FilterAction.REPLACE_WITH_INLINE;
        // Configs that are not a SearchFilterableConfig are returned unchanged. For the rest, the
        // filters are read through the pattern variable and updateFilters is called on the
        // original config.
        if (thisEventDefinition.config() instanceof SearchFilterableConfig config) {
            EventProcessorConfig updatedConfig = thisEventDefinition.config().updateFilters(adaptFilters(config.filters(), filter, action));
            return thisEventDefinition.toBuilder().config(updatedConfig).build();
        }
        return thisEventDefinition;
    }

    private SigmaRuleDto adaptSigmaRule(SigmaRuleDto thisSigmaRule, SearchFilter filter, SearchUser searchUser) {
        // Same rule as for event definitions, but checked against sigma_rules:delete for the
        // rule's id.
        final FilterAction action = searchUser.isPermitted("sigma_rules:delete", thisSigmaRule.id()) ? FilterAction.REMOVE : FilterAction.REPLACE_WITH_INLINE;
        return thisSigmaRule.toBuilder().filters(adaptFilters(thisSigmaRule.filters(), filter, action)).build();
    }
}
