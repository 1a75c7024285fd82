/*
 * REST endpoints under /assets/history for reading an asset's past revisions: the full paged
 * history, one numbered revision, or the state as of a given day. Every endpoint needs an
 * authenticated user, the security license and asset read permission, and passes its work to
 * AssetService. Only the date endpoint does work of its own: it reads the date in the caller's
 * time zone and turns it into a cutoff for the service.
 */
package org.zennoren.plugins.securityapp.asset.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.asset.AssetService;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.zennoren.security.UserContext;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Resource for viewing the revision history of a single asset.
 */
@Api(value = "SecurityApp/Assets/History", description = "View Asset History")
@Path("/assets/history")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class AssetHistoryResource extends RestResource implements PluginRestResource {
    /**
     * Holds the history lookups; the resource keeps no state of its own beyond this.
     */
    private final AssetService assetService;

    /**
     * The injection container supplies the service; the resource is not built by hand.
     */
    @Inject
    public AssetHistoryResource(AssetService assetService) {
        this.assetService = assetService;
    }

    @GET
    @Path("/{id}")
    @ApiOperation(value = "Get complete history of an asset")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such asset")
    })
    @RequiresPermissions(AssetPermissions.ASSET_READ)
    public PaginatedResponse<AssetResponse> getAssetHistory(@ApiParam(name = "id", required = true)
                                                            @PathParam("id") String id,
                                                            @ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                            @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                            @ApiParam(name = "direction", value = "The sort direction", allowableValues = "asc,desc")
                                                            @DefaultValue("asc") @QueryParam("direction") SortOrder order) {
        // Paging and sort order go to the service unchanged. When the query omits them, page is 1,
        // per_page is 15 and direction is asc. A 404 for an unknown asset can only come from the
        // service, since nothing is checked here.
        return this.assetService.getAssetHistory(id, page, perPage, order);
    }

    @GET
    @Path("/{id}/rev/{revision}")
    @ApiOperation(value = "Get specific revision of an asset")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such asset revision")
    })
    @RequiresPermissions(AssetPermissions.ASSET_READ)
    public AssetResponse getAssetRevision(@ApiParam(name = "id", required = true)
                                          @PathParam("id") String id,
                                          @ApiParam(name = "revision", required = true)
                                          @PathParam("revision") Integer revision) {
        // The revision number from the path goes to the service as is.
        return this.assetService.getAssetRevision(id, revision);
    }

    @GET
    @Path("/{id}/date/{date}")
    @ApiOperation(value = "Get revision of an asset on a specific day")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "No revision available"),
            @ApiResponse(code = 400, message = "Invalid date format"),
            @ApiResponse(code = 400, message = "Date must be in the past"),
            @ApiResponse(code = 404, message = "No such asset")
    })
    @RequiresPermissions(AssetPermissions.ASSET_READ)
    public AssetResponse getAssetByDate(@ApiParam(name = "id", required = true)
                                        @PathParam("id") String id,
                                        @ApiParam(name = "date", required = true)
                                        @PathParam("date") String dateStr,
                                        @Context UserContext userContext) {
        // The user's zone is used twice: to read the date string and to compare it with now.
        final DateTimeZone userTimeZone = userContext.getUser().getTimeZone();
        final DateTime date;

        try {
            // withZoneRetainFields keeps the clock fields as written and reads them in the user's
            // zone instead of converting them. So "14:30" stays 14:30 local to that user, and any
            // offset in the string is dropped. A malformed string throws IllegalArgumentException,
            // which becomes a 400.
            date = DateTime.parse(dateStr).withZoneRetainFields(userTimeZone);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid date time", e);
        }

        // Any earlier moment on the current day passes, so today is a valid request.
        if (date.isAfter(DateTime.now(userTimeZone))) {
            throw new BadRequestException("Date must be in the past");
        }

        // The service gets midnight at the start of the next day, in the user's zone. For example,
        // day D at 14:30 becomes 00:00 on day D+1, so revisions made at any time on day D fall
        // before the cutoff.
        return this.assetService.getAssetOnDay(id, date.plusDays(1).withTimeAtStartOfDay());
    }
}
