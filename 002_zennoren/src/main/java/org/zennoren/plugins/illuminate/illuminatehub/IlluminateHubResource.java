/*
 * Exposes the hub service over REST under /hub as a thin layer: each endpoint passes straight to
 * one service method and returns its result as JSON. Every endpoint needs an authenticated user.
 * The three reads need the bundle read permission, while the download needs the bundle upload
 * permission and is recorded as a bundle download audit event. The only logic of its own is
 * turning a BundleEnabledException from the download into HTTP 400.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.codahale.metrics.annotation.Timed;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.illuminate.audit.IlluminateBundleManagementAuditEventTypes;
import org.zennoren.plugins.illuminate.bundle.BundleEnabledException;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubLatestVersionResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubListResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;
import org.zennoren.plugins.illuminate.rest.BundleManagementRestPermissions;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The Illuminate Hub: the bundles it offers, their release notes, the newest version and whether
 * this server can run it, and the download of a bundle into the bundles of this server.
 */
@RequiresAuthentication
@Path("/hub")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "Illuminate Hub", description = "Illuminate Hub")
public class IlluminateHubResource extends RestResource implements PluginRestResource {
    /**
     * This is the only collaborator; every endpoint's work happens behind it.
     */
    private final IlluminateHubService illuminateHubService;

    @Inject
    public IlluminateHubResource(IlluminateHubService illuminateHubService) {
        this.illuminateHubService = illuminateHubService;
    }

    @GET
    @Timed
    @Path("/bundles")
    @Operation(summary = "List the bundles of the Illuminate Hub")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public HubListResponse listBundles() {
        return illuminateHubService.listBundles();
    }

    @GET
    @Timed
    @Path("/latest")
    @Operation(summary = "The newest Illuminate Hub version that this server cannot run, if any")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public HubLatestVersionResponse latestVersion() {
        return illuminateHubService.getLatestVersion();
    }

    /**
     * The version comes from the path unchanged; the service decides what an unknown version
     * yields.
     */
    @GET
    @Timed
    @Path("/bundles/{version}/release_notes")
    @Operation(summary = "The release notes of an Illuminate Hub bundle")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public HubReleaseNotes releaseNotes(@PathParam("version") @Parameter(name = "version", required = true) String version) {
        return illuminateHubService.getReleaseNotes(version);
    }

    /**
     * The method returns nothing on success, which JAX-RS answers with 204 No Content.
     */
    @POST
    @Timed
    @Path("/bundles/{version}")
    @Operation(summary = "Download a bundle from the Illuminate Hub into the bundles of this server")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_UPLOAD)
    @AuditEvent(type = IlluminateBundleManagementAuditEventTypes.BUNDLE_DOWNLOAD)
    public void download(@PathParam("version") @Parameter(name = "version", required = true) String version) {
        // A BundleEnabledException is rethrown as BadRequestException with the same message and
        // cause, so the client gets 400 with that message instead of a server error. Other
        // exceptions pass through unchanged.
        try {
            illuminateHubService.downloadInstall(version);
        } catch (BundleEnabledException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }
}
