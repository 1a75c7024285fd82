/*
 * Manages investigation status values under /investigations/statuses: a paginated listing, create,
 * update and delete, and setting or clearing a default status. Every method only unpacks request
 * parameters, calls StatusService and wraps the result in a 200 response, so rules and storage
 * stay in the service. Listing needs investigations:read, and each change needs
 * investigations:manage plus an audit event type. All endpoints also require authentication and a
 * security license.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.investigations.StatusService;
import org.zennoren.plugins.securityapp.investigations.model.Status;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "SecurityApp/Investigations/Statuses", description = "Manage Investigation Statuses")
@Path("/investigations/statuses")
@RequiresAuthentication()
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class StatusResource extends RestResource implements PluginRestResource {

    /**
     * Only collaborator; the resource holds no other state.
     */
    private final StatusService statusService;

    @Inject
    public StatusResource(StatusService statusService) {
        this.statusService = statusService;
    }

    /**
     * Defaults give page 1 at 15 per page, an empty query and ascending order. "status" is the
     * only sort field offered, so ?direction=desc alone reverses the default listing.
     */
    @GET
    @Operation(summary = "Get a list of investigation statuses")
    @RequiresPermissions("investigations:read")
    public PaginatedList<StatusResponse> listStatuses(@Parameter(name = "page") @QueryParam("page")
                                                      @DefaultValue("1") int page,
                                                      @Parameter(name = "per_page") @QueryParam("per_page")
                                                      @DefaultValue("15") int perPage,
                                                      @Parameter(name = "query") @QueryParam("query")
                                                      @DefaultValue("") String query,
                                                      @Parameter(
                                                              name = "sort",
                                                              description = "The field to sort the result on",
                                                              required = true,
                                                              schema = @Schema(allowableValues = {"status"}))
                                                      @DefaultValue("status")
                                                      @QueryParam("sort") String sort,
                                                      @Parameter(
                                                              name = "direction",
                                                              description = "The sort direction",
                                                              schema = @Schema(allowableValues = {"asc", "desc"})
                                                      )
                                                      @DefaultValue("asc")
                                                      @QueryParam("direction") SortOrder order) {
        // Arguments go in the order query, page, perPage, order, sort, with null last. That
        // differs from the query-parameter order, and page and perPage are both ints, so a swap
        // would still compile.
        return statusService.findPaginated(query, page, perPage, order, sort, null);
    }

    /**
     * The raw JSON body is bound to a String and passed as the value. The parameter is not marked
     * required, and this method does no check of its own before calling the service.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create a new investigation status")
    @RequiresPermissions("investigations:manage")
    @AuditEvent(type = "investigations:status:create")
    public Response create(@Parameter(name = "Status") String value) {
        Status status = statusService.create(value);
        return Response.ok().entity(status).build();
    }

    /**
     * Replaces the value of the status with this id with the body string and returns the Status
     * the service produces.
     */
    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Update an investigation status")
    @RequiresPermissions("investigations:manage")
    @AuditEvent(type = "investigations:status:update")
    public Response update(@Parameter(name = "id", required = true) @PathParam("id") String id,
                           @Parameter(name = "Status") String request) {
        Status status = statusService.update(id, request);
        return Response.ok().entity(status).build();
    }

    /**
     * DELETE .../default matches the more literal "/default" template and goes to removeDefault,
     * so a status whose id is "default" cannot be deleted through this path.
     */
    @DELETE
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Delete an investigation status")
    @RequiresPermissions("investigations:manage")
    @AuditEvent(type = "investigations:status:delete")
    public Response delete(@Parameter(name = "id", required = true) @PathParam("id") String id) {
        statusService.delete(id);
        return Response.ok().build();
    }

    /**
     * Returns the status the service marks as default. The path parameter is not declared required
     * here, although a path segment must exist for the route to match.
     */
    @PUT
    @Path("/{id}/default")
    @Operation(summary = "Set default investigation status")
    @RequiresPermissions("investigations:manage")
    @AuditEvent(type = "investigations:status:update")
    public Response setDefault(@Parameter(name = "id")
                               @PathParam("id") String id) {
        Status status = statusService.setDefault(id);
        return Response.ok().entity(status).build();
    }

    /**
     * No id is taken; clearing is left to the service. The response carries no entity.
     */
    @DELETE
    @Path("/default")
    @Operation(summary = "Remove default investigation status")
    @RequiresPermissions("investigations:manage")
    @AuditEvent(type = "investigations:status:update")
    public Response removeDefault() {
        statusService.removeDefault();
        return Response.ok().build();
    }
}
