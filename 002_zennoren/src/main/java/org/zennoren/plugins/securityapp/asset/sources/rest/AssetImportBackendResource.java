/*
 * REST endpoints under /assets/sources/{sourceId}/imports list, read, create, update and delete
 * the imports of one asset source, change an import's sync schedule, and delete the assets an
 * import brought in. Imports come from AssetImportBackendService and are returned as
 * AssetImportBackendView, while clearing assets goes to AssetImportService. Every endpoint that
 * takes an importId first resolves it through find, which also checks that the import belongs to
 * the sourceId in the path, before anything is changed. Reads need ASSET_READ, changes need
 * ASSET_EDIT and clearing needs ASSET_DELETE, and every changing call is audited.
 */
package org.zennoren.plugins.securityapp.asset.sources.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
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
import org.zennoren.plugins.securityapp.asset.sources.AssetImportBackendService;
import org.zennoren.plugins.securityapp.asset.sources.AssetImportService;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendRequest;
import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScheduledConfigView;

/**
 * The imports of an asset source: what each fetches, the category and priority of its assets, and
 * its sync schedule.
 */
@Tag(name = "SecurityApp/Assets/Imports", description = "Manage the imports of Asset Sources")
@Path("/assets/sources/{sourceId}/imports")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class AssetImportBackendResource extends RestResource implements PluginRestResource {
    private final AssetImportBackendService importBackendService;
    private final AssetImportService importService;

    /**
     * A created or changed import and the source it belongs to.
     */
    public record ImportBackendResponse(@JsonProperty("backend") AssetImportBackendView backend,
                                        @JsonProperty("sourceId") String sourceId) {
    }

    /**
     * How many assets of an import were removed.
     */
    public record ClearResponse(@JsonProperty("assets_cleared") long assetsCleared) {
    }

    @Inject
    public AssetImportBackendResource(AssetImportBackendService importBackendService, AssetImportService importService) {
        this.importBackendService = importBackendService;
        this.importService = importService;
    }

    @GET
    @Operation(summary = "Get a list of the imports of an asset source")
    @RequiresPermissions(AssetPermissions.ASSET_READ)
    public PaginatedResponse<AssetImportBackendView> list(@Parameter(name = "sourceId", required = true) @PathParam("sourceId") String sourceId,
                                                          @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                          @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                          @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                          @Parameter(name = "sort", schema = @Schema(allowableValues = {"title"})) @DefaultValue("title") @QueryParam("sort") String sort,
                                                          @Parameter(name = "direction", schema = @Schema(allowableValues = {"asc", "desc"}))
                                                          @DefaultValue("asc") @QueryParam("direction") SortOrder order) {
        // The sourceId and the text query are passed to the service. The predicate dto -> true
        // keeps every match. sort names the field ("title" is the only one offered) and direction
        // turns it into a BSON sort, so sort=title with desc orders by title descending. Paging
        // defaults to page 1 with 15 per page.
        return importBackendService.findPaginatedForSource(sourceId, query, page, perPage, order.toBsonSort(sort), dto -> true);
    }

    @GET
    @Path("/{importId}")
    @Operation(summary = "Get an import of an asset source")
    @RequiresPermissions(AssetPermissions.ASSET_READ)
    public AssetImportBackendView get(@Parameter(name = "sourceId", required = true) @PathParam("sourceId") String sourceId,
                                      @Parameter(name = "importId", required = true) @PathParam("importId") String importId) {
        // A missing import, or one owned by another source, yields 404 through find.
        return find(sourceId, importId).toView();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create an import of an asset source")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.IMPORT_BACKEND_CREATE)
    public ImportBackendResponse create(@Parameter(name = "sourceId", required = true) @PathParam("sourceId") String sourceId,
                                        @Parameter(name = "import", required = true) AssetImportBackendRequest request) {
        // The response echoes the sourceId from the path alongside the view of the created import.
        return new ImportBackendResponse(importBackendService.create(sourceId, request).toView(), sourceId);
    }

    @PUT
    @Path("/{importId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Update an import of an asset source")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.IMPORT_BACKEND_UPDATE)
    public ImportBackendResponse update(@Parameter(name = "sourceId", required = true) @PathParam("sourceId") String sourceId,
                                        @Parameter(name = "importId", required = true) @PathParam("importId") String importId,
                                        @Parameter(name = "import", required = true) AssetImportBackendRequest request) {
        // The update call only receives importId, so this lookup is what stops a request under one
        // source from changing another source's import. Its result is not needed.
        find(sourceId, importId);
        return new ImportBackendResponse(importBackendService.update(importId, request).toView(), sourceId);
    }

    @DELETE
    @Path("/{importId}")
    @Operation(summary = "Delete an import of an asset source; its assets stay")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.IMPORT_BACKEND_DELETE)
    public void delete(@Parameter(name = "sourceId", required = true) @PathParam("sourceId") String sourceId,
                       @Parameter(name = "importId", required = true) @PathParam("importId") String importId) {
        // Ownership is checked before deletion for the same reason as in update, since delete
        // takes just the importId.
        find(sourceId, importId);
        importBackendService.delete(importId);
    }

    @PUT
    @Path("/{importId}/schedule")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Enable, disable or change the sync schedule of an import")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.IMPORT_BACKEND_SYNC_SCHEDULE)
    public AssetImportBackendView schedule(@Parameter(name = "sourceId", required = true) @PathParam("sourceId") String sourceId,
                                           @Parameter(name = "importId", required = true) @PathParam("importId") String importId,
                                           @Parameter(name = "schedule", required = true) ScheduledConfigView request) {
        // The ownership check comes first, so a schedule cannot be set on an import reached
        // through another source's path.
        find(sourceId, importId);
        // The service signals a rejected schedule with IllegalArgumentException, which becomes a
        // 400 carrying its message. Other exceptions pass through unchanged.
        try {
            return importBackendService.scheduleSync(importId, request).toView();
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    @DELETE
    @Path("/{importId}/assets")
    @Operation(summary = "Delete the assets that an import brought in")
    @RequiresPermissions(AssetPermissions.ASSET_DELETE)
    @AuditEvent(type = AssetAuditEventTypes.IMPORT_BACKEND_CLEAR)
    public ClearResponse clear(@Parameter(name = "sourceId", required = true) @PathParam("sourceId") String sourceId,
                               @Parameter(name = "importId", required = true) @PathParam("importId") String importId) {
        find(sourceId, importId);
        // The count returned by the service for this import is wrapped as assets_cleared.
        return new ClearResponse(importService.clear(importId));
    }

    /**
     * Looks up the import by id and keeps it only when its assetSourceId equals the path's
     * sourceId, so a wrong pairing and an unknown id both throw NotFoundException (404). Example:
     * import 42 of source A requested under source B gives "Unable to find asset import backend 42
     * of source B".
     */
    private AssetImportBackendDto find(String sourceId, String importId) {
        return importBackendService.get(importId)
                .filter(dto -> sourceId.equals(dto.assetSourceId()))
                .orElseThrow(() -> new NotFoundException("Unable to find asset import backend " + importId + " of source " + sourceId));
    }
}
