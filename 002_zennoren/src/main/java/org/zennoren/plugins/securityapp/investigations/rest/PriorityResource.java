/*
 * Manages priority values under /investigations/priorities: listing, creating, editing,
 * reordering, deleting, and choosing or clearing a default. Each method unpacks the request,
 * forwards it to PriorityService and wraps the result in a 200 response. Storage and validation
 * live in the service. Reads need investigations:read; every change needs investigations:manage
 * and is tagged with an audit event type. All endpoints also require authentication and a security
 * license.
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

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;
import org.zennoren.plugins.securityapp.investigations.PriorityService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "SecurityApp/Investigations/Priorities", description = "Manage Investigation Priorities")
@Path("/investigations/priorities")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class PriorityResource extends RestResource implements PluginRestResource {

    /**
     * Only collaborator; the resource keeps no state of its own between requests.
     */
    private final PriorityService priorityService;

    @Inject
    public PriorityResource(PriorityService priorityService) {
        this.priorityService = priorityService;
    }

    /**
     * With no parameters given, this asks for page 1 at 15 per page, with an empty query, sorted
     * by the priority field ascending. For example, ?page=2&per_page=10&sort=text&direction=desc
     * asks for page 2 at 10 per page, ordered by text descending. The offered sort values are the
     * PriorityResponse field constants.
     */
    @GET
    @Operation(summary = "Get a list of investigation priorities")
    @RequiresPermissions("investigations:read")
    public PaginatedList<PriorityResponse> listPriorities(@Parameter(name = "page") @QueryParam("page")
                                                          @DefaultValue("1") int page,
                                                          @Parameter(name = "per_page") @QueryParam("per_page")
                                                          @DefaultValue("15") int perPage,
                                                          @Parameter(name = "query") @QueryParam("query")
                                                          @DefaultValue("") String query,
                                                          @Parameter(
                                                                name = "sort",
                                                                description = "The field to sort the result on",
                                                                required = true,
                                                                schema = @Schema(allowableValues = {
                                                                    PriorityResponse.FIELD_TEXT,
                                                                    PriorityResponse.FIELD_PRIORITY
                                                                }))
                                                          @DefaultValue(PriorityResponse.FIELD_PRIORITY)
                                                          @QueryParam("sort") String sort,
                                                          @Parameter(
                                                                name = "direction",
                                                                description = "The sort direction",
                                                                schema = @Schema(allowableValues = {"asc", "desc"})
                                                          )
                                                          @DefaultValue("asc")
                                                          @QueryParam("direction") SortOrder order) {
        // The argument order differs from the parameter order: query, page, perPage, order, sort,
        // then null for the last argument. page and perPage are both ints, so swapping them still
        // compiles.
        return priorityService.findPaginated(query, page, perPage, order, sort, null);
    }

    /**
     * Returns every priority in one list, with no paging, query or sort applied here, and is
     * explicitly excluded from auditing.
     */
    @GET
    @Path("/all")
    @Operation(summary = "Get all possible investigation priority values")
    @RequiresPermissions("investigations:read")
    @NoAuditEvent("Not changing any data.")
    public List<PriorityResponse> getAll() {
        return priorityService.getAll();
    }

    /**
     * The whole JSON body is bound to a String and handed over as the new value. The created
     * Priority model object is returned directly, not converted to PriorityResponse.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create a new investigation priority")
    @RequiresPermissions("investigations:manage")
    @AuditEvent(type = "investigations:priority:create")
    public Response create(@Parameter(name = "priority", required = true)
                           String value) {
        Priority priority = priorityService.create(value);
        return Response.ok().entity(priority).build();
    }

    /**
     * Changes the priority with this id to the body string, bound the same way as in create, and
     * returns the service's Priority.
     */
    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Update an investigation priority")
    @RequiresPermissions("investigations:manage")
    @AuditEvent(type = "investigations:priority:update")
    public Response update(@Parameter(name = "id", required = true)
                           @PathParam("id") String id,
                           @Parameter(name = "priority", required = true)
                           String value) {
        Priority priority = priorityService.update(id, value);
        return Response.ok().entity(priority).build();
    }

    /**
     * Applies the new weights in the request, then echoes the request itself back rather than the
     * stored result, so the response does not show what the service actually changed.
     */
    @POST
    @Path("/reprioritize")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Reprioritize the weight of existing priorities")
    @RequiresPermissions("investigations:manage")
    @AuditEvent(type = "investigations:priority:update")
    public Response updatePriorities(@Parameter(name = "priorities", required = true)
                                     PrioritizeRequest request) {
        priorityService.updatePriorities(request);
        return Response.ok(request).build();
    }

    /**
     * JAX-RS prefers the template with more literal characters, so DELETE .../default reaches
     * removeDefault and never this method with id "default".
     */
    @DELETE
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Delete an investigation priority")
    @RequiresPermissions("investigations:manage")
    @AuditEvent(type = "investigations:priority:delete")
    public Response delete(@Parameter(name = "id", required = true)
                           @PathParam("id") String id) {
        priorityService.delete(id);
        return Response.ok().build();
    }

    /**
     * Marks the priority with this id as the default and returns the Priority the service hands
     * back. It is recorded under the update audit type, not a type of its own.
     */
    @PUT
    @Path("/{id}/default")
    @Operation(summary = "Set default investigation priority")
    @RequiresPermissions("investigations:manage")
    @AuditEvent(type = "investigations:priority:update")
    public Response setDefault(@Parameter(name = "id", required = true)
                               @PathParam("id") String id) {
        Priority priority = priorityService.setDefault(id);
        return Response.ok().entity(priority).build();
    }

    /**
     * Names no id; the service decides which default to clear. The response is an empty 200.
     */
    @DELETE
    @Path("/default")
    @Operation(summary = "Remove default investigation priority")
    @RequiresPermissions("investigations:manage")
    @AuditEvent(type = "investigations:priority:update")
    public Response removeDefault() {
        priorityService.removeDefault();
        return Response.ok().build();
    }
}
