/*
 * REST endpoints under /assets/import/{sourceId} run an import of that source on demand or try one
 * out. Each passes straight through to AssetImportService and returns its AssetImportResult.
 * Running a saved import needs ASSET_EDIT and is audited. Testing a saved import needs only
 * ASSET_READ, testing an unsaved import sent in the body needs ASSET_EDIT, and neither test is
 * audited.
 */
package org.zennoren.plugins.securityapp.asset.sources.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.asset.rest.AssetAuditEventTypes;
import org.zennoren.plugins.securityapp.asset.rest.AssetPermissions;
import org.zennoren.plugins.securityapp.asset.sources.AssetImportService;

/**
 * Runs asset imports: a saved import now, or a try of a saved or unsaved one that stores nothing.
 */
@Tag(name = "SecurityApp/Assets/Import", description = "Run Asset imports")
@Path("/assets/import/{sourceId}")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class AssetImportResource extends RestResource implements PluginRestResource {
    private final AssetImportService importService;

    @Inject
    public AssetImportResource(AssetImportService importService) {
        this.importService = importService;
    }

    @POST
    @Path("/{importId}")
    @Operation(summary = "Import the assets of a saved import now")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.IMPORT_BACKEND_IMPORT)
    public AssetImportResult importAssets(@Parameter(name = "sourceId", required = true) @PathParam("sourceId") String sourceId,
                                          @Parameter(name = "importId", required = true) @PathParam("importId") String importId) {
        // Both path ids are forwarded as given. What happens on an unknown or mismatched pair is
        // decided by AssetImportService.
        return importService.importAssets(sourceId, importId);
    }

    @POST
    @Path("/{importId}/test")
    @Operation(summary = "Fetch the first assets of a saved import without storing them")
    @RequiresPermissions(AssetPermissions.ASSET_READ)
    public AssetImportResult testSavedImport(@Parameter(name = "sourceId", required = true) @PathParam("sourceId") String sourceId,
                                             @Parameter(name = "importId", required = true) @PathParam("importId") String importId) {
        // This call has the same service method name as the unsaved test and is chosen by
        // overload, with the saved import named by its id.
        return importService.testImport(sourceId, importId);
    }

    @POST
    @Path("/test")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Fetch the first assets of an unsaved import without storing them")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    public AssetImportResult testImport(@Parameter(name = "sourceId", required = true) @PathParam("sourceId") String sourceId,
                                        @Parameter(name = "request", required = true) AssetImportTestRequest request) {
        // A POST to /test matches both this path and /{importId}. JAX-RS picks the template with
        // more literal characters, so the request lands here.
        return importService.testImport(sourceId, request);
    }
}
