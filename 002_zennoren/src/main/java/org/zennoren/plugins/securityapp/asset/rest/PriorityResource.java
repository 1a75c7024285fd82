/*
 * REST endpoints for listing, creating, updating, reordering and deleting asset priorities, each a
 * thin wrapper that passes its input to PriorityService and returns the result as JSON. The class
 * requires authentication and a valid Security license for every endpoint. Read endpoints also
 * need the asset read permission, and each change needs the asset edit permission. Each changing
 * endpoint is tagged with a priority audit event type, whose assets:priority descriptor turns the
 * call into an audit message.
 */
package org.zennoren.plugins.securityapp.asset.rest;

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
import org.zennoren.plugins.securityapp.asset.PriorityService;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "SecurityApp/Assets/Priorities", description = "Manage Asset Priorities")
@Path("/assets/priorities")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class PriorityResource extends RestResource implements PluginRestResource {

    private final PriorityService priorityService;

    @Inject
    public PriorityResource(PriorityService priorityService) {
        this.priorityService = priorityService;
    }

    /**
     * With no query parameters this asks for page 1 with 15 entries and no search text, sorted on
     * the priority field in descending order. The documented sort values are text and priority.
     */
    @GET
    @Operation(summary = "Get a list of asset priorities")
    @RequiresPermissions(AssetPermissions.ASSET_READ)
    public PaginatedList<Priority> listPriorities(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                  @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                  @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                  @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"text", "priority"})) @DefaultValue("priority") @QueryParam("sort") String sort,
                                                  @Parameter(name = "direction", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"}))
                                                      @DefaultValue("desc") @QueryParam("direction") SortOrder order) {

        return priorityService.findPaginated(query, page, perPage, order, sort, null);
    }

    /**
     * Unpaginated list of every priority, for places that must offer all choices at once; marked
     * as not audited because it only reads.
     */
    @GET
    @Path("/all")
    @Operation(summary = "Get all possible asset priority values")
    @RequiresPermissions(AssetPermissions.ASSET_READ)
    @NoAuditEvent("Not changing any data.")
    public List<Priority> getAll() {
        return priorityService.getAll();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create a new asset priority")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.PRIORITY_CREATE)
    public Response create(@Parameter(name = "priority", required = true) String value) {
        final Priority priority = priorityService.create(value);
        return Response.ok().entity(priority).build();
    }

    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Update an asset priority")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.PRIORITY_UPDATE)
    public Response update(@Parameter(name = "id", required = true) @PathParam("id") String id,
                           @Parameter(name = "priority", required = true) String value) {
        // The id comes from the path and the new value from the raw body; the audit formatter can
        // read the id from that path parameter.
        final Priority priority = priorityService.update(id, value);
        return Response.ok().entity(priority).build();
    }

    /**
     * Reordering is audited with the same update event type as a single priority edit, so it
     * produces an assets:priority update message.
     */
    @POST
    @Path("/reprioritize")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Reprioritize the weight of existing asset priorities")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.PRIORITY_UPDATE)
    public Response updatePriorities(@Parameter(name = "priorities", required = true) PrioritizeRequest request) {
        priorityService.updatePriorities(request);
        // Echoes the accepted request back rather than the stored priorities.
        return Response.ok(request).build();
    }

    @DELETE
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Delete an asset priority")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.PRIORITY_DELETE)
    public Response delete(@Parameter(name = "id", required = true) @PathParam("id") String id) {
        // Deletion is guarded by the edit permission, like create and update. The response has no
        // entity, so the audit id comes from the path parameter.
        priorityService.delete(id);
        return Response.ok().build();
    }
}
