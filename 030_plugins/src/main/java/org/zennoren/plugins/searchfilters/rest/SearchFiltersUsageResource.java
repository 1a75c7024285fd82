/*
 * Serves two read-only views of where a search filter is used, under /search_filters_usage: a
 * summary for one filter id and a paginated list of its usages of one type. Both endpoints hand
 * their path and query values straight to SearchFilterService and do no work of their own. The
 * paginated endpoint passes the service's page, with the SearchUser taken from the request
 * context, through ConfidentialInfoHelper and returns that helper's result. The static default
 * sort and attribute lists describe columns for each kind of usage listing; the endpoints in this
 * class do not read them.
 */
package org.zennoren.plugins.searchfilters.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotEmpty;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.searchfilters.db.SearchFilterService;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsage;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;
import org.zennoren.plugins.searchfilters.responses.util.ConfidentialInfoHelper;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.shared.rest.resources.RestResource;

import java.util.List;

/**
 * Every endpoint requires an authenticated caller and both produces and consumes JSON; the two
 * endpoint paths are relative to REST_PATH.
 */
@Api(value = "SearchFiltersUsage", description = "Search Filters Usage")
@Path(SearchFiltersUsageResource.REST_PATH)
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SearchFiltersUsageResource extends RestResource implements PluginRestResource {
    public static final String REST_PATH = "/search_filters_usage";

    /**
     * Default listing order: by title, ascending, which matches the sort query parameter's own
     * default in getPage.
     */
    public static final EntityDefaults SETTINGS = EntityDefaults.builder()
            .sort(Sorting.create("title", Sorting.Direction.ASC))
            .build();
    /**
     * Columns of a saved-search usage: id is hidden, title is the only column that is both
     * sortable and searchable, owner is sortable only, and capability is shown only.
     */
    public static final List<EntityAttribute> SAVED_SEARCHES_ATTRIBUTES = List.of(
            EntityAttribute.builder().id("id").title("id").hidden(true).build(),
            EntityAttribute.builder().id("title").title("Title").sortable(true).searchable(true).build(),
            EntityAttribute.builder().id("owner").title("Owner").sortable(true).build(),
            EntityAttribute.builder().id("capability").title("Capability").build());
    /**
     * Dashboard usages have the saved-search columns plus widget_title, placed between title and
     * owner, so a usage names the widget as well as the dashboard.
     */
    public static final List<EntityAttribute> DASHBOARD_ATTRIBUTES = List.of(
            EntityAttribute.builder().id("id").title("id").hidden(true).build(),
            EntityAttribute.builder().id("title").title("Title").sortable(true).searchable(true).build(),
            EntityAttribute.builder().id("widget_title").title("Widget").build(),
            EntityAttribute.builder().id("owner").title("Owner").sortable(true).build(),
            EntityAttribute.builder().id("capability").title("Capability").build());
    /**
     * Event definition and Sigma rule usages reuse the saved-search list itself, not a copy;
     * List.of makes it unmodifiable, so the sharing cannot leak changes.
     */
    public static final List<EntityAttribute> EVENT_DEFINITIONS_ATTRIBUTES = SAVED_SEARCHES_ATTRIBUTES;
    public static final List<EntityAttribute> SIGMA_RULES_ATTRIBUTES = SAVED_SEARCHES_ATTRIBUTES;

    /**
     * Supplies both the summary and the paged details; this resource holds no state beyond these
     * two injected collaborators.
     */
    private final SearchFilterService searchFilterService;
    private final ConfidentialInfoHelper confidentialInfoHelper;
    @Inject
    public SearchFiltersUsageResource(SearchFilterService searchFilterService, ConfidentialInfoHelper confidentialInfoHelper) {
        this.searchFilterService = searchFilterService;
        this.confidentialInfoHelper = confidentialInfoHelper;
    }

    /**
     * Wraps whatever retrieveUsageSummary returns in a 200 response; NotFoundException is not
     * caught here and leaves the method as it is.
     */
    @GET
    @Path("/summary/{filterId}")
    @Timed
    @ApiOperation(value = "Get a usage summary for a single search filter")
    public Response get(@ApiParam(name = "filterId", required = true) @PathParam("filterId") @NotEmpty String filterId) throws NotFoundException {
        return Response
                .status(Response.Status.OK)
                .entity(searchFilterService.retrieveUsageSummary(filterId))
                .build();
    }

    /**
     * All query values have defaults, so a request naming only the filter id asks for page 1, 50
     * per page, SEARCH usages, sorted by title ascending. page and perPage are not range-checked
     * here; zero or negative values reach the service unchanged.
     */
    @GET
    @Timed
    @Path("/details/{filterId}/paginated")
    @ApiOperation(value = "Get a usage details for a single search filter")
    public PageListResponse<? extends SearchFilterUsage> getPage(@ApiParam(name = "filterId", required = true) @PathParam("filterId") @NotEmpty String filterId,
                                                @ApiParam(name = "page")
                                                @QueryParam("page") @DefaultValue("1") int page,
                                                @ApiParam(name = "per_page")
                                                @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                @ApiParam(name = "query")
                                                @QueryParam("query") @DefaultValue("") String query,
                                                @ApiParam(
                                                    name = "type",
                                                    value = "The type of search filter usage",
                                                    allowableValues = "SEARCH,DASHBOARD_WIDGET"
                                                )
                                                @QueryParam("type") @DefaultValue("SEARCH") SearchFilterUsageType type,
                                                @ApiParam(
                                                        name = "sort",
                                                        value = "The field to sort the result on",
                                                        allowableValues = "title,type,_id,id")
                                                @DefaultValue("title")
                                                @QueryParam("sort") String sort,
                                                @ApiParam(
                                                    name = "order",
                                                    value = "The sort direction",
                                                    allowableValues = "asc,desc")
                                                @DefaultValue("asc") @QueryParam("order") String order,
                                                @Context SearchUser searchUser) {
        // The seven values go to the service in the same order and unchanged; the service decides
        // paging, matching and sort.
        var response = searchFilterService.retrieveUsageDetailsPaginated(filterId, page, perPage, query, type, sort, order);
        // The helper's result, not the service's raw page, is returned, and it receives the
        // requesting SearchUser, so the same page can come out differently for different users.
        return confidentialInfoHelper.pageListWithHiddenConfidentialInfo(response, searchUser);
    }
}
