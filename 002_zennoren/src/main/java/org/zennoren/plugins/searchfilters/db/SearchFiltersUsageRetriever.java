/*
 * Declares the lookups that report where a search filter is used: one summary of usage counts,
 * plus paginated detail lists for dashboard widgets, views, event definitions and sigma rules.
 * Each detail method takes the filter id, a page and page size, a query string, and a sort field
 * and order. Each returns one page of its own result type.
 */
package org.zennoren.plugins.searchfilters.db;

import org.zennoren.plugins.searchfilters.model.usage.EventDefinitionUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageSummary;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;
import org.zennoren.plugins.searchfilters.model.usage.SigmaRuleUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.ViewUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.WidgetUsingSearchFilter;
import org.graylog2.rest.models.tools.responses.PageListResponse;

public interface SearchFiltersUsageRetriever {
    SearchFilterUsageSummary retrieveUsageSummary(String searchFilterId);

    PageListResponse<WidgetUsingSearchFilter> retrieveUsageDetailsInDashboardWidgetsPaginated(String searchFilterId, int page, int perPage, String query, String sort, String order);

    /**
     * Only the view lookup takes a usage type, and SearchFilterService passes SEARCH to it.
     */
    PageListResponse<ViewUsingSearchFilter> retrieveUsageDetailsInViewsPaginated(String searchFilterId, int page, int perPage, String query, SearchFilterUsageType type, String sort, String order);

    PageListResponse<EventDefinitionUsingSearchFilter> retrieveUsageDetailsInEventDefinitionsPaginated(String searchFilterId, int page, int perPage, String query, String sort, String order);

    PageListResponse<SigmaRuleUsingSearchFilter> retrieveUsageDetailsInSigmaRulesPaginated(String searchFilterId, int page, int perPage, String query, String sort, String order);
}
