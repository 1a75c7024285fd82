/*
 * Exposes Illuminate bundle management over REST under /bundles. It covers uploading, deleting and
 * listing bundles, searching and summarizing the packs of the latest bundle, enabling or disabling
 * packs, rolling back to the previous bundle, restarting processing, and reporting status. Each
 * endpoint checks a permission from BundleManagementRestPermissions and hands the work to
 * BundleManagementService, ProcessingConfigurationManager or IlluminateStatusService. Service
 * exceptions become HTTP errors, mostly BundleOperationException as 403 and
 * IllegalArgumentException as 404. Endpoints that change installed packs first take the caller's
 * token from the request headers and pass it on with the service call.
 */
package org.zennoren.plugins.illuminate.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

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
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.processing.state.ProcessingConfigurationManager;
import org.zennoren.plugins.illuminate.status.IlluminateStatus;
import org.zennoren.plugins.illuminate.status.IlluminateStatusService;
import org.zennoren.plugins.securityapp.common.rest.FilterOptionsRequest;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.security.shares.CreateEntityRequest;
import org.zennoren.security.shares.EntityShareRequest;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.rest.resources.ProxiedResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Every endpoint needs an authenticated caller and speaks JSON by default; single methods override
 * this, such as upload with multipart in and plain text out, and the POSTs that read no body,
 * which accept any content type.
 */
@RequiresAuthentication
@Path("/bundles")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Tag(name = "Illuminate", description = "Illuminate")
public class BundleManagementResource extends RestResource implements PluginRestResource {

    /**
     * The three collaborators are injected once and shared by all requests; the resource holds no
     * other request state.
     */
    private final BundleManagementService bundleManagementService;
    private final ProcessingConfigurationManager configurationManager;
    private final IlluminateStatusService illuminateStatusService;

    @Inject
    public BundleManagementResource(
            BundleManagementService bundleManagementService,
            ProcessingConfigurationManager configurationManager,
            IlluminateStatusService illuminateStatusService
    ) {
        this.bundleManagementService = bundleManagementService;
        this.configurationManager = configurationManager;
        this.illuminateStatusService = illuminateStatusService;
    }

    /**
     * Both form parameters bind to the same multipart part named file: one gives the byte stream
     * and the other its header, whose file name goes to the service with the stream. The response
     * body is the plain-text version string of the stored bundle.
     */
    @POST
    @Timed
    @Operation(summary = "Upload Illuminate bundle")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/upload")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_UPLOAD)
    @AuditEvent(type = "illuminate_bundle_management:bundle:upload")
    public String upload(@FormDataParam("file") final InputStream fileInputStream, @FormDataParam("file") @Parameter(name = "file", schema = @Schema(type = "string", format = "binary")) final FormDataContentDisposition fileDetails) {
        try {
            return this.bundleManagementService.upload(fileDetails.getFileName(), fileInputStream).version();
        } catch (final BundleOperationException e) {
            // Any BundleOperationException from the upload becomes 403, and the service message is
            // kept for the client.
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    @DELETE
    @Timed
    @Operation(summary = "Delete a disabled Illuminate bundle")
    @Path("/{version}")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Success"),
            @ApiResponse(responseCode = "400", description = "Enabled bundles cannot be deleted"),
            @ApiResponse(responseCode = "403", description = "Illuminate bundle management from the UI is disabled while in Development Mode"),
            @ApiResponse(responseCode = "404", description = "The specified bundle version does not exist")
    })
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_UPLOAD)
    @AuditEvent(type = "illuminate_bundle_management:bundle:delete")
    public void delete(@PathParam("version") @Parameter(name = "version", required = true) String version) {
        // The handlers map each failure to the status listed in ApiResponses: a missing version to
        // 404, an enabled bundle to 400, and any other BundleOperationException to 403. A normal
        // return yields 204 because the method is void.
        try {
            this.bundleManagementService.delete(version);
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
    @Operation(summary = "List all Illuminate bundles")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public List<BundleRecord> listBundles() {
        return this.bundleManagementService.listManagedBundles();
    }

    /**
     * Pages start at 1 with 15 packs per page unless page and per_page are given. is_new and
     * update_available are primitives, so leaving them out sends false, while enabled is a Boolean
     * and stays null when absent. Repeated query parameters such as ?tags=a&tags=b arrive as
     * lists, which FilterPacksParams strips of empty values.
     */
    @GET
    @Timed
    @Path("/latest/search_packs_paginated")
    @Operation(summary = "Search packs for the latest bundle.")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public PaginatedResponse<PackRecord> searchPacksPaginated(
            @Parameter @QueryParam("page") @DefaultValue("1") int page,
            @Parameter @QueryParam("per_page") @DefaultValue("15") int perPage,
            @Parameter @QueryParam("query") String query,
            @Parameter @QueryParam("category") List<String> category,
            @Parameter @QueryParam("tags") List<String> tags,
            @Parameter @QueryParam("input_types") List<String> inputTypes,
            @Parameter @QueryParam("is_new") boolean isNew,
            @Parameter @QueryParam("update_available") boolean updateAvailable,
            @Parameter @QueryParam("enabled") Boolean enabled,
            @Parameter(schema = @Schema(allowableValues = {"PROCESSING", "SPOTLIGHT"}))
            @QueryParam("type") String type,
            @Parameter @QueryParam("include_deps") @DefaultValue("false") boolean includeDeps) {
        try {
            // Paging and include_deps go into PackPaginationParams and the filters into
            // FilterPacksParams; an IllegalArgumentException raised by the service is reported as
            // 404 with its message.
            return bundleManagementService.filterAllPacksPaginated(
                    new PackPaginationParams(page, perPage, includeDeps),
                    new FilterPacksParams(query, category, tags, inputTypes, isNew, updateAvailable, type, enabled));
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    /**
     * Takes the same filters as searchPacksPaginated plus a tag from the path, but has no
     * include_deps option. It passes page and per_page to the service as separate ints instead of
     * a PackPaginationParams.
     */
    @GET
    @Timed
    @Path("/latest/search_packs_paginated/{tag}")
    @Operation(summary = "Search packs for the latest bundle for a specific tag.")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public PaginatedResponse<PackRecord> searchPacksForTagPaginated(
            @Parameter @QueryParam("page") @DefaultValue("1") int page,
            @Parameter @QueryParam("per_page") @DefaultValue("15") int perPage,
            @Parameter @QueryParam("query") String query,
            @Parameter @QueryParam("category") List<String> category,
            @Parameter @QueryParam("tags") List<String> tags,
            @Parameter @QueryParam("input_types") List<String> inputTypes,
            @Parameter @QueryParam("is_new") boolean isNew,
            @Parameter @QueryParam("update_available") boolean updateAvailable,
            @Parameter @QueryParam("enabled") Boolean enabled,
            @Parameter(schema = @Schema(allowableValues = {"PROCESSING", "SPOTLIGHT"}))
            @QueryParam("type") String type,
            @PathParam("tag") @Parameter(name = "tag", required = true) String tag) {
        try {
            return bundleManagementService.filterPacksForTagPaginated(
                    tag,
                    page,
                    perPage,
                    new FilterPacksParams(query, category, tags, inputTypes, isNew, updateAvailable, type, enabled));
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    /**
     * Unpaged variant of the pack search: the service returns a result object and only its packs
     * list is sent back, so the whole match set comes in one response.
     */
    @GET
    @Timed
    @Path("/latest/search_packs")
    @Operation(summary = "Filter installed packs based on title, category, subcategory, and tags.")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    @NoAuditEvent("Does not change any data.")
    public List<PackRecord> filterPacks(
            @Parameter @QueryParam("query") String query,
            @Parameter @QueryParam("category") List<String> category,
            @Parameter @QueryParam("tags") List<String> tags,
            @Parameter @QueryParam("input_types") List<String> inputTypes,
            @Parameter @QueryParam("is_new") boolean isNew,
            @Parameter @QueryParam("update_available") boolean updateAvailable,
            @Parameter @QueryParam("enabled") Boolean enabled,
            @Parameter(schema = @Schema(allowableValues = {"PROCESSING", "SPOTLIGHT"}))
            @QueryParam("type") String type,
            @Parameter @QueryParam("include_deps") @DefaultValue("false") boolean includeDeps) {
        try {
            return bundleManagementService.filterAllPacks(
                    new FilterPacksParams(query, category, tags, inputTypes, isNew, updateAvailable, type, enabled),
                    includeDeps).packs();
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    @GET
    @Timed
    @Path("/latest/summary")
    @Operation(summary = "Contents summary for the latest bundle.")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public LatestSummaryResponse latestSummary() {
        return this.bundleManagementService.latestSummaryResponse();
    }

    /**
     * PUT carries the FilterOptionsRequest as a JSON body; no data changes, so no audit entry is
     * written. An IllegalArgumentException from the service becomes 404.
     */
    @PUT
    @Timed
    @Path("/packs/filter_options")
    @Operation(summary = "Get all possible categories for Illuminate packs")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    @NoAuditEvent("Does not change any data.")
    public PackFilterOptions packFilterOptions(@Parameter(name = "request", required = true) FilterOptionsRequest request) {
        try {
            return bundleManagementService.filterOptions(request);
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    /**
     * Enables the given bundle version with empty processing and spotlight pack sets and an empty
     * share request, acting as the search user from the request context; no body is read, so any
     * content type is accepted.
     */
    @POST
    @Timed
    @Path("/{version}")
    @Operation(summary = "Enable bundle")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_ENABLE)
    @Deprecated
    @AuditEvent(type = "illuminate_bundle_management:bundle:enable")
    @Consumes(MediaType.WILDCARD)
    public void enableBundle(@PathParam("version") @Parameter(name = "version", required = true) String version,
                             @Context HttpHeaders httpHeaders,
                             @Context SearchUser searchUser) {
        try {
            // The token lookup sits inside the try, but its UnauthorizedException is not a
            // BundleOperationException, so it passes through unchanged instead of becoming 403.
            final String authorizationToken = getAuthorizationToken(httpHeaders);
            this.bundleManagementService.enableBundleWithPacks(version, Set.of(), Set.of(),
                    authorizationToken, searchUser.getUser(), EntityShareRequest.EMPTY);
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    /**
     * The body wraps a PacksRequest together with an optional share request; without one,
     * EntityShareRequest.EMPTY is used.
     */
    @POST
    @Timed
    @Path("/latest/enable_packs")
    @Operation(summary = "Enable or disable Processing and Spotlight packs. Upgrades to latest cached bundle if available.")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_INSTALL)
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    public List<PackRecord> enableCurrentPacks(@Parameter(name = "request", required = true) CreateEntityRequest<PacksRequest> request,
                                               @Context HttpHeaders httpHeaders,
                                               @Context SearchUser searchUser) {
        // Fetched before the try, so a missing token fails with Shiro's UnauthorizedException and
        // never reaches the 403 mapping.
        final String authorizationToken = getAuthorizationToken(httpHeaders);
        try {
            this.bundleManagementService.installPacksForLatestBundle(request.entity().processingPackIds(),
                    request.entity().spotlightPackIds(),
                    authorizationToken,
                    searchUser.getUser(),
                    request.shareRequest().orElse(EntityShareRequest.EMPTY));
            // After installing, the response lists the packs now enabled for the enabled bundle
            // rather than echoing the requested ids.
            return this.bundleManagementService.searchEnabledPacksForEnabledBundle();
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    @POST
    @Timed
    @Path("/latest/disable_packs")
    @Operation(summary = "Disable Processing and Spotlight packs. ")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_INSTALL)
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    public List<PackRecord> disableCurrentPacks(@Parameter(name = "request", required = true) PacksRequest request,
                                                @Context HttpHeaders httpHeaders) {
        final String authorizationToken = getAuthorizationToken(httpHeaders);
        try {
            // Unlike enabling, uninstalling takes no user and no share request, only the two pack
            // id sets and the token.
            this.bundleManagementService.uninstallPacksForBundle(request.processingPackIds(), request.spotlightPackIds(), authorizationToken);
            return this.bundleManagementService.searchEnabledPacksForEnabledBundle();
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    /**
     * Switches back to the previously installed bundle as the current search user and returns the
     * packs enabled afterwards; no body is read, so any content type is accepted.
     */
    @POST
    @Timed
    @Path("/previous/enable_bundle")
    @Operation(summary = "Enable previously installed Illuminate version.")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_INSTALL)
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    @Consumes(MediaType.WILDCARD)
    public List<PackRecord> enablePreviousBundle(@Context HttpHeaders httpHeaders,
                                                 @Context SearchUser searchUser) {
        final String authorizationToken = getAuthorizationToken(httpHeaders);
        try {
            this.bundleManagementService.enablePreviousBundle(authorizationToken,
                    searchUser.getUser());
            return this.bundleManagementService.searchEnabledPacksForEnabledBundle();
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    /**
     * Lets clients learn through getPreviousBundleVersion whether a rollback target exists before
     * they call /previous/enable_bundle.
     */
    @GET
    @Timed
    @Path("/previous")
    @Operation(summary = "Check if previously installed Illuminate version exists.")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public PreviousBundleResponse previousBundleExists() {
        return this.bundleManagementService.getPreviousBundleVersion();
    }

    /**
     * Retrieves the token from the headers after verifying that a token was actually passed.
     *
     * @param httpHeaders The headers from the request.
     * @return The token from the headers.
     */
    private String getAuthorizationToken(HttpHeaders httpHeaders) throws UnauthorizedException {
        String token = ProxiedResource.authenticationToken(httpHeaders);
        // A null token means the headers carried none; failing here means none of the
        // token-dependent service calls receives null.
        if (token == null) {
            throw new UnauthorizedException("An authorization token is required.");
        }
        return token;
    }

    /**
     * Name of the current user, or the literal "unknown" when getCurrentUser returns null.
     */
    private String getUser() {
        User user = this.getCurrentUser();
        return user == null
                ? "unknown"
                : user.getName();
    }

    /**
     * Restarts processing through ProcessingConfigurationManager alone, without touching bundle
     * records; no body is read, so any content type is accepted.
     */
    @POST
    @Timed
    @Operation(summary = "Reload and restart Illuminate processing on the current node.")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_INSTALL)
    @Path("/processing_restart")
    @Consumes({MediaType.WILDCARD})
    @AuditEvent(type = "illuminate_bundle_management:processing:restart")
    public void restartProcessing() {
        this.configurationManager.restart();
    }

    /**
     * Status comes from IlluminateStatusService, while /installation_status below is answered by
     * BundleManagementService; unlike the other endpoints, neither is timed.
     */
    @GET
    @Path("/status")
    @Operation(summary = "Get the status of deprecated and current Illuminate installations")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public IlluminateStatus getStatus(){
        return illuminateStatusService.getIlluminateStatus();
    }

    @GET
    @Path("/installation_status")
    @Operation(summary = "Get the status of the current Illuminate installation.")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public IlluminateInstallationStatus getInstallationStatus(){
        return bundleManagementService.getInstallationStatus();
    }
}
