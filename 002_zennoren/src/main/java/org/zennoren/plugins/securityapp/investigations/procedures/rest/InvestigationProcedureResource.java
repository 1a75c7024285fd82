/*
 * REST endpoints under one investigation that page through event procedures. Each of the three GET
 * handlers first checks the caller's investigations:read permission on that investigation. It then
 * hands the path ids, the query, the paging and sort parameters and the request's SearchUser to
 * InvestigationProcedureService, and returns that service's paginated response unchanged. The
 * class annotations require an authenticated caller and a valid security license before any
 * handler runs.
 */
package org.zennoren.plugins.securityapp.investigations.procedures.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.investigations.procedures.InvestigationProcedureService;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The event procedures of the events in an investigation, with how far each was followed. Reading
 * needs read permission on the investigation.
 */
@Tag(name = "SecurityApp/Investigations/Procedures", description = "Event procedures of investigations")
@Path("/investigations/{investigationId}/procedures")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class InvestigationProcedureResource extends RestResource implements PluginRestResource {
    /**
     * The only collaborator. All paging, filtering and formatting happen there, none in this
     * class.
     */
    private final InvestigationProcedureService procedureService;

    @Inject
    public InvestigationProcedureResource(InvestigationProcedureService procedureService) {
        this.procedureService = procedureService;
    }

    /**
     * Defaults when parameters are omitted: an empty query, page 1, 15 per page, sorted by title
     * in ascending order.
     */
    @GET
    @Operation(summary = "List the event procedures of an investigation's events")
    public PaginatedResponse<InvestigationProcedureEntry> listProcedures(@PathParam("investigationId") String investigationId,
                                                                         @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                                         @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                                         @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                                         @Parameter(name = "sort") @QueryParam("sort") @DefaultValue("title") String sort,
                                                                         @Parameter(name = "direction") @QueryParam("direction") @DefaultValue("asc") SortOrder direction,
                                                                         @Context SearchUser searchUser) {
        // Checked before the service call, so a caller without read access gets no data. The
        // permission is checked against this investigationId, not against investigations in
        // general.
        checkPermission("investigations:read", investigationId);
        // The argument order here is query, page, perPage, direction, sort, which differs from the
        // other two service calls. Keep it in step with the service's signature.
        return procedureService.listProcedures(investigationId, query, page, perPage, direction, sort, searchUser);
    }

    /**
     * procedureId selects one procedure. The response is a page of plain strings, not entries.
     */
    @GET
    @Path("/{procedureId}/groups")
    @Operation(summary = "List the titles an event procedure takes for the investigation's events")
    public PaginatedResponse<String> listProcedureGroups(@PathParam("investigationId") String investigationId,
                                                         @PathParam("procedureId") String procedureId,
                                                         @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                         @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                         @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                         @Parameter(name = "sort") @QueryParam("sort") @DefaultValue("title") String sort,
                                                         @Parameter(name = "direction") @QueryParam("direction") @DefaultValue("asc") SortOrder direction,
                                                         @Context SearchUser searchUser) {
        // Only the investigation is checked. procedureId gets no check of its own in this method.
        checkPermission("investigations:read", investigationId);
        // Here page and perPage come before query, and sort comes before direction, unlike in
        // listProcedures.
        return procedureService.listProcedureGroups(investigationId, procedureId, page, perPage, query, sort, direction, searchUser);
    }

    @GET
    @Path("/{procedureId}/steps/{stepId}")
    @Operation(summary = "List an event procedure step as rendered for the investigation's events")
    public PaginatedResponse<ProcedureStepRow> getFormattedSteps(@PathParam("investigationId") String investigationId,
                                                                 @PathParam("procedureId") String procedureId,
                                                                 @PathParam("stepId") String stepId,
                                                                 @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                                 @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                                 @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                                 @Parameter(name = "sort") @QueryParam("sort") @DefaultValue("title") String sort,
                                                                 @Parameter(name = "direction") @QueryParam("direction") @DefaultValue("asc") SortOrder direction,
                                                                 @Context SearchUser searchUser) {
        // Same rule as the other handlers: only investigationId is checked, while procedureId and
        // stepId are passed through unchecked.
        checkPermission("investigations:read", investigationId);
        // Follows the same order as listProcedureGroups, with stepId added after procedureId.
        return procedureService.getFormattedSteps(investigationId, procedureId, stepId, page, perPage, query, sort, direction, searchUser);
    }
}
