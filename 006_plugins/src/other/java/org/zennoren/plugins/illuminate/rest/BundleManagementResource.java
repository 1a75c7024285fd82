/*
 * Exposes REST endpoints under /bundles that upload, list, delete, enable and toggle packs of
 * Illuminate bundles, plus one that restarts processing. Each endpoint delegates to
 * BundleManagementService or ProcessingConfigurationManager and turns service failures into HTTP
 * errors, mostly 403 Forbidden carrying the service's message. Enabling a bundle and changing its
 * packs also need the caller's authentication token, taken from the request headers and passed on
 * to the service. After a pack change, the pack endpoint re-reads the bundle through
 * listSpotlightPacks, so the response shows the stored state rather than echoing the request.
 */
package org.zennoren.plugins.illuminate.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.zennoren.plugins.illuminate.bundle.BundleEnabledException;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.BundleNotFoundException;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.processing.state.ProcessingConfigurationManager;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.ProxiedResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.StringUtils;

/**
 * Class provides methods to upload bundle as well as to enable/disable pack within a bundle.
 */
@Api(value = "Illuminate", description = "Illuminate")
@Path("/bundles")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class BundleManagementResource extends RestResource implements PluginRestResource {

    /**
     * Handles all bundle storage and state changes; this resource only maps its results and
     * exceptions to HTTP.
     */
    private final BundleManagementService bundleManagementService;
    /**
     * Used only by restartProcessing.
     */
    private final ProcessingConfigurationManager configurationManager;

    @Inject
    public BundleManagementResource(BundleManagementService bundleManagementService,
                                    ProcessingConfigurationManager configurationManager) {
        this.bundleManagementService = bundleManagementService;
        this.configurationManager = configurationManager;
    }

    @POST
    @Timed
    @ApiOperation(value = "Upload Illuminate bundle")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/upload")
    @RequiresPermissions("illuminate_bundle_management:upload")
    @AuditEvent(type = "illuminate_bundle_management:bundle:upload")
    @RequiresLicense(
            message = "Could not upload bundle. A valid Enterprise license was not found.",
            subject = "/license/enterprise/illuminate"
    )
    public String upload(@FormDataParam("file") InputStream fileInputStream,
                         @FormDataParam("file") FormDataContentDisposition fileDetails) {
        try {
            // The multipart part named "file" supplies both the content stream and the name passed
            // to the service; the response body is the version string of the bundle record that
            // upload returns.
            return bundleManagementService.upload(fileDetails.getFileName(), fileInputStream).version();
        } catch (BundleOperationException e) {
            // Any bundle operation failure becomes 403, with the service's message as the reason.
            throw new ForbiddenException(e.getMessage(), e);
        }
    }


    @DELETE
    @Timed
    @ApiOperation("Delete a disabled Illuminate bundle")
    @Path("/{version}")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Enabled bundles cannot be deleted"),
            @ApiResponse(code = 403, message = "Illuminate bundle management from the UI is disabled while in Development Mode"),
            @ApiResponse(code = 404, message = "The specified bundle version does not exist")})
    @RequiresPermissions("illuminate_bundle_management:upload")
    @AuditEvent(type = "illuminate_bundle_management:bundle:delete")
    @RequiresLicense(
            message = "Could not delete bundle. A valid Enterprise license was not found.",
            subject = "/license/enterprise/illuminate"
    )
    public void delete(@ApiParam(name = "version", required = true)
                       @PathParam("version") String version) {
        // Each service exception gets its own status: an unknown version gives 404, a
        // still-enabled bundle gives 400, and any other BundleOperationException gives 403.
        try {
            bundleManagementService.delete(version);
        } catch (BundleNotFoundException e) {
            throw new NotFoundException(e);
        } catch (BundleEnabledException e) {
            throw new BadRequestException(e);
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    @GET
    @Timed
    @ApiOperation(value = "List all Illuminate bundles")
    @RequiresPermissions("illuminate_bundle_management:read")
    @RequiresLicense(
            message = "Could not list bundles. A valid Enterprise license was not found.",
            subject = "/license/enterprise/illuminate"
    )
    public List<BundleRecord> listBundles() {
        return bundleManagementService.listManagedBundles();
    }

    @GET
    @Timed
    @Path("/{version}/packs")
    @ApiOperation(value = "List all bundle packs")
    @RequiresPermissions("illuminate_bundle_management:read")
    @RequiresLicense(
            message = "Could not read bundle. A valid Enterprise license was not found.",
            subject = "/license/enterprise/illuminate"
    )
    public List<SpotlightPackRecord> listSpotlightPacks(@ApiParam(name = "version", required = true)
                                                        @PathParam("version") String version) {
        // An unknown version yields an empty Optional, which becomes 404 with the version quoted
        // in the message; a known version returns the packs held in its BundleRecord.
        return bundleManagementService.findBundleByVersion(version)
                .map(BundleRecord::packs)
                .orElseThrow(() -> new NotFoundException(StringUtils.f("No bundle with version '%s' found in the system!", version)));
    }

    @POST
    @Timed
    @Path("/{version}")
    @ApiOperation(value = "Enable bundle")
    @RequiresPermissions("illuminate_bundle_management:enable")
    @AuditEvent(type = "illuminate_bundle_management:bundle:enable")
    @RequiresLicense(
            message = "Could not enable bundle. A valid Enterprise license was not found.",
            subject = "/license/enterprise/illuminate"
    )
    public void enableBundle(@ApiParam(name = "version", required = true)
                              @PathParam("version") String version,
                             EnableBundleRequest request,
                             @Context HttpHeaders httpHeaders) {
        try {
            // The token is read inside the try, but a missing token throws UnauthorizedException,
            // which the BundleOperationException handler does not catch, so it leaves this method
            // unchanged.
            final String authorizationToken = getAuthorizationToken(httpHeaders);
            bundleManagementService.enableBundle(version, authorizationToken);
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    @POST
    @Timed
    @Path("/{version}/packs")
    @ApiOperation(value = "Enable Spotlight packs")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    @RequiresLicense(
            message = "Could not install bundle. A valid Enterprise license was not found.",
            subject = "/license/enterprise/illuminate"
    )
    public List<SpotlightPackRecord> installBundle(@ApiParam(name = "version", required = true)
                                                   @PathParam("version") String version,
                                                   InstallBundleRequest request,
                                                   @Context HttpHeaders httpHeaders) {
        // Read before any service call, so a request without a token fails before any pack is
        // installed or uninstalled.
        final String authorizationToken = getAuthorizationToken(httpHeaders);
        try {
            // One boolean in the body picks the direction, and the same id list is either
            // installed or uninstalled; for example enabled=false with ids [a, b] uninstalls a and
            // b.
            if (request.enabled) {
                bundleManagementService.installBundle(version, request.ids, authorizationToken);
            } else {
                bundleManagementService.uninstallBundle(version, request.ids, authorizationToken);
            }
            // Re-reads the bundle after the change, so the response reflects stored pack state; if
            // the version cannot be found at this point, the caller gets 404 even though the
            // change call returned normally.
            return listSpotlightPacks(version);
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    private String getAuthorizationToken(HttpHeaders httpHeaders) throws UnauthorizedException {
        // Returns the token that ProxiedResource extracts from the headers; a null result is
        // turned into Shiro's UnauthorizedException so the enable and pack endpoints never pass a
        // null token to the service.
        final String authenticationToken = ProxiedResource.authenticationToken(httpHeaders);
        if (authenticationToken == null) {
            throw new UnauthorizedException("An authorization token is required.");
        }
        return authenticationToken;
    }

    @POST
    @Timed
    @Path("/processing_restart")
    @ApiOperation(value = "Reload and restart Illuminate processing on the current node.")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:processing:restart")
    @RequiresLicense(
            message = "Could not restart processing. A valid Enterprise license was not found.",
            subject = "/license/enterprise/illuminate"
    )
    public void restartProcessing() {
        // Delegates the whole reload and restart to the configuration manager, and reports no
        // result beyond success or an exception.
        configurationManager.restart();
    }
}
