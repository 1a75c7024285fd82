/*
 * Serves assets over REST under /assets: paged listing, fetch by id, create, edit, delete, and
 * adding categories to many assets at once. Annotations require authentication, a license and a
 * per-method asset permission. Each handler hands its input to AssetService and tags changes made
 * here as manual history. Create, edit, delete and the bulk category call are also recorded as
 * audit events.
 */
package org.zennoren.plugins.securityapp.asset.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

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
import org.zennoren.plugins.securityapp.asset.AssetService;
import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Authentication and the license check set on the class apply to every endpoint, in addition to
 * each method's own permission.
 */
@Api(value = "SecurityApp/Assets", description = "Manage Assets")
@Path("/assets")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class AssetResource extends RestResource implements PluginRestResource {

    private final AssetService assetService;

    @Inject
    public AssetResource(AssetService assetService) {
        this.assetService = assetService;
    }

    @GET
    @ApiOperation(value = "Get a paginated list of existing assets")
    @RequiresPermissions("asset:read")
    public PaginatedResponse<AssetResponse> listAssets(@ApiParam(name = "page")
                                                       @QueryParam("page") @DefaultValue("1") int page,
                                                       @ApiParam(name = "per_page")
                                                       @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                       @ApiParam(name = "query")
                                                       @QueryParam("query") @DefaultValue("") String query,
                                                       @ApiParam(name = "filters")
                                                       @QueryParam("filters") @DefaultValue("") String filters,
                                                       @ApiParam(name = "sort",
                                                               value = "The field to sort the result on", required = true,
                                                               allowableValues = "name,description")
                                                       @DefaultValue("name") @QueryParam("sort") String sort,
                                                       @ApiParam(name = "direction", value = "The sort direction",
                                                               allowableValues = "asc,desc")
                                                       @DefaultValue("asc") @QueryParam("direction") SortOrder order) {
        // The free-text query and the filters are joined with a space, and semicolons in the
        // filters become spaces, so query "x" with filters "a;b" gives "x a b", which is parsed as
        // one query. With both left empty, the string is a single space.
        final String combinedQuery = query + " " + filters.replace(";", " ");
        // No extra predicate is passed. The allowableValues in the annotations only document sort
        // and direction, and the values are passed on as received.
        return assetService.findPaginated(combinedQuery, page, perPage, order, sort, null);
    }

    @GET
    @Path("/{id}")
    @ApiOperation(value = "Get a detailed view of an asset by ID")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such asset")
    })
    @RequiresPermissions("asset:read")
    public AssetResponse getAssetById(@ApiParam(name = "id", required = true) @PathParam("id") String id) {
        return assetService.getAsset(id);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new asset")
    @RequiresPermissions("asset:create")
    @AuditEvent(type = "assets:asset:create")
    public Response create(@ApiParam(name = "JSON Body") AssetDto request) {
        // Whatever createAsset returns becomes the JSON body of a 200 response.
        AssetDto assetDto = assetService.createAsset(request, HistorySource.MANUAL);
        return Response.ok().entity(assetDto).build();
    }

    @PUT
    @Path("/{id}")
    @ApiOperation(value = "Edit an existing asset")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such asset")
    })
    @RequiresPermissions("asset:edit")
    @AuditEvent(type = "assets:asset:update")
    public void editAsset(@ApiParam(name = "id", required = true) @PathParam("id") String id,
                          @ApiParam(name = "JSON Body") AssetDto assetDto) {
        // The path id and the body go to the service separately, and this method compares neither
        // with the other. A void resource method answers 204 with no body on success.
        assetService.update(id, assetDto, false, HistorySource.MANUAL);
    }

    @DELETE
    @Path("/{id}")
    @ApiOperation(value = "Delete an existing asset")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such asset")
    })
    @RequiresPermissions("asset:delete")
    @AuditEvent(type = "assets:asset:delete")
    public void deleteAsset(@ApiParam(name = "id", required = true) @PathParam("id") String id) {
        // Returns nothing, so a successful delete answers 204.
        assetService.delete(id, HistorySource.MANUAL);
    }

    @PUT
    @Path("/bulk/categories_add")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add categories to multiple assets")
    @RequiresPermissions("asset:edit")
    @AuditEvent(type = "assets:asset:update")
    public BulkCategoryResponse addEvidence(@ApiParam(name = "JSON Body") BulkCategoryRequest request) {
        // Passes the request's asset ids and categories to the service in one call and wraps the
        // result in the response. The call is audited as an asset update.
        return new BulkCategoryResponse(assetService.bulkAddCategories(request.assetIds(), request.categories()));
    }
}
