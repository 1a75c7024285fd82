/*
 * Serves authenticated JSON endpoints that list the dashboards and widgets available for reports
 * and return details for chosen widgets. The plain and paginated listings delegate to
 * AvailableWidgetsService. The paginated one first rewrites owner filters from user IDs to user
 * names. The details endpoint passes the posted widget references to ReportFrontendService. Every
 * endpoint passes the injected SearchUser through to the service it calls.
 */
package org.zennoren.plugins.report.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.report.api.ReportFrontendService;
import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;
import org.zennoren.plugins.report.rest.responses.AvailableDashboardSummary;
import org.zennoren.plugins.report.rest.responses.DashboardSummary;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;

@PublicCloudAPI
@Tag(name = "Reports/AvailableWidgets", description = "Show available widgets for reporting")
@Path("widgets")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class AvailableWidgetsResource extends RestResource implements PluginRestResource {

    private final AvailableWidgetsService availableWidgetsService;
    private final ReportFrontendService reportService;

    @Inject
    public AvailableWidgetsResource(ReportFrontendService reportService,
                                    AvailableWidgetsService availableWidgetsService) {
        this.availableWidgetsService = availableWidgetsService;
        this.reportService = reportService;
    }

    @GET
    @Operation(summary = "Get a list of all dashboards and their widgets")
    public Set<DashboardSummary> list(@Context SearchUser searchUser) {
        // Returns the whole set of dashboard summaries the service builds for this user, with no
        // paging.
        return availableWidgetsService.list(searchUser);
    }

    @GET
    @Path("/paginated")
    @Operation(summary = "Get a paginated list of all dashboards and their widgets")
    public PageListResponse<AvailableDashboardSummary> listPaginated(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                                     @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                                     @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"title", "owner"})) @DefaultValue("title") @QueryParam("sort") String sortField,
                                                                     @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"})) @DefaultValue("asc") @QueryParam("order") SortOrder order,
                                                                     @Parameter(name = "query") @QueryParam("query") String searchQuery,
                                                                     @Parameter(name = "filters") @QueryParam("filters") List<String> filters,
                                                                     @Context SearchUser searchUser) {

        // Filters are normalized before the service sees them, so an owner filter given as a user
        // ID reaches the service as a user name.
        final List<String> normalizedFilters = normalizeFilters(filters);
        return availableWidgetsService.findPaginated(searchQuery, normalizedFilters, searchUser, order, sortField, page, perPage);
    }

    /**
     * Rewrites each field:value filter into the form passed to the service. For example, owner:42
     * becomes owner:admin when user 42 is named admin, and it is dropped when no user has that ID.
     * title:foo passes through unchanged.
     */
    private List<String> normalizeFilters(List<String> filters) {
        return filters.stream()
                .flatMap(filter -> {
                    // A limit of 2 splits only at the first colon, so values with colons stay
                    // whole: a:b:c gives field a and value b:c.
                    final var splitted = filter.split(":", 2);
                    // A string with no colon cannot be split into field and value, so it is
                    // dropped instead of failing the request.
                    if (splitted.length < 2) {
                        return Stream.empty();
                    }

                    final var field = splitted[0];
                    final var value = splitted[1];

                    return switch (field) {
                        // A null from loadById becomes an empty stream, which drops the filter.
                        case "owner" ->
                                Optional.ofNullable(userService.loadById(value))
                                        .map(User::getName)
                                        .map(userName -> "owner:" + userName)
                                        .stream();
                        // Any other field keeps the original string as received.
                        default -> Stream.of(filter);
                    };
                })
                .toList();
    }

    @POST
    @Path("/details")
    @Operation(summary = "Get a detailed list of specified widgets")
    @NoAuditEvent("Not changing any data.")
    public ReportFrontendService.WidgetDetailsResponse details(
            @RequestBody(required = true) List<ReportWidgetReference> widgets,
            @Context SearchUser searchUser) {
        return reportService.getReportDashboardWidgets(searchUser, widgets);
    }
}
