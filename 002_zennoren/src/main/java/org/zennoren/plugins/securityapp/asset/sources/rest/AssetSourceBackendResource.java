/*
 * Serves the HTTP endpoints under /assets/sources for listing, reading, creating, updating,
 * deleting and connection-testing asset sources. It only maps requests to the injected
 * AssetSourceBackendService and shapes the responses. Every call needs an authenticated user and
 * the Security license. Reads need ASSET_READ; writes and the test need ASSET_EDIT. Create, update
 * and delete are recorded as audit events, while the connection test is not.
 */
package org.zennoren.plugins.securityapp.asset.sources.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;
import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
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
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.asset.rest.AssetAuditEventTypes;
import org.zennoren.plugins.securityapp.asset.rest.AssetPermissions;
import org.zennoren.plugins.securityapp.asset.sources.AssetSourceBackendService;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendDto;

/**
 * The asset sources (LDAP, Active Directory, Microsoft 365, CrowdStrike ...) that asset imports
 * read from.
 */
@Tag(name = "SecurityApp/Assets/Sources", description = "Manage Asset Sources")
@Path("/assets/sources")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class AssetSourceBackendResource extends RestResource implements PluginRestResource {
    /**
     * The only collaborator; each endpoint hands its parameters to this service and returns what
     * it gives back.
     */
    private final AssetSourceBackendService sourceBackendService;

    /**
     * Injected by the framework, so the resource holds no state of its own beyond this service.
     */
    @Inject
    public AssetSourceBackendResource(AssetSourceBackendService sourceBackendService) {
        this.sourceBackendService = sourceBackendService;
    }

    /**
     * With no query parameters this asks for page 1 with 15 sources, an empty search query and
     * title ascending. The allowed values listed for sort and direction go into the API schema
     * only; the sort string itself reaches the service unchanged.
     */
    @GET
    @Operation(summary = "Get a list of asset sources")
    @RequiresPermissions(AssetPermissions.ASSET_READ)
    public PaginatedResponse<AssetSourceBackendDto> list(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                         @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                         @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                         @Parameter(name = "sort", schema = @Schema(allowableValues = {"title"})) @DefaultValue("title") @QueryParam("sort") String sort,
                                                         @Parameter(name = "direction", schema = @Schema(allowableValues = {"asc", "desc"}))
                                                         @DefaultValue("asc") @QueryParam("direction") SortOrder order) {
        // The direction enum builds the Bson sort for the given field; for example
        // sort=title&direction=desc gives a descending sort on title.
        return sourceBackendService.findPaginated(query, page, perPage, order.toBsonSort(sort));
    }

    @GET
    @Path("/{id}")
    @Operation(summary = "Get an asset source")
    @RequiresPermissions(AssetPermissions.ASSET_READ)
    public AssetSourceBackendDto get(@Parameter(name = "id", required = true) @PathParam("id") String id) {
        // An unknown id becomes a NotFoundException, which JAX-RS answers with 404 and this
        // message instead of an empty body.
        return sourceBackendService.get(id).orElseThrow(() -> new NotFoundException("Unable to find asset source backend " + id));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create an asset source")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.SOURCE_BACKEND_CREATE)
    public Response create(@Parameter(name = "source", required = true) AssetSourceBackendDto request) {
        // Answers 200, not 201, with whatever the service returns for the stored source as the
        // body.
        return Response.ok().entity(sourceBackendService.create(request)).build();
    }

    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Update an asset source")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.SOURCE_BACKEND_UPDATE)
    public Response update(@Parameter(name = "id", required = true) @PathParam("id") String id,
                           @Parameter(name = "source", required = true) AssetSourceBackendDto request) {
        // The id comes from the path and the new content from the body; the service's result is
        // sent back as the body.
        return Response.ok().entity(sourceBackendService.update(id, request)).build();
    }

    @DELETE
    @Path("/{id}")
    @Operation(summary = "Delete an asset source that has no imports")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.SOURCE_BACKEND_DELETE)
    public Response delete(@Parameter(name = "id", required = true) @PathParam("id") String id) {
        // Only IllegalStateException is turned into a client error here. Per the operation
        // summary, that is the case of a source that still has imports. Any other exception passes
        // through unchanged.
        try {
            sourceBackendService.delete(id);
        } catch (IllegalStateException e) {
            // BadRequestException gives a 400 that carries the service's own message, so the
            // client sees why the delete was refused.
            throw new BadRequestException(e.getMessage());
        }
        // A successful delete returns 200 with no body.
        return Response.ok().build();
    }

    @POST
    @Path("/test")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Try to connect to an asset source")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    public AssetImportResult testConnection(@Parameter(name = "source", required = true) AssetSourceBackendDto request) {
        // Takes a source that does not have to be saved and returns the AssetImportResult with
        // success flag, message, assets and errors. It needs edit permission but writes no audit
        // event.
        return sourceBackendService.testConnection(request);
    }
}
