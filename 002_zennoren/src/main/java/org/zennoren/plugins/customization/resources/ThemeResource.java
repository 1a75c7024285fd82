/*
 * Serves REST endpoints under theme for reading, saving and deleting UI theme overrides held by
 * the theme override data service, and also reports whether only a default theme is stored. Each
 * endpoint runs the license check first and fails with status 402 when it does not pass;
 * annotations enforce read and update permissions. Saving passes the current user's name and an
 * optional is_default flag to the service and turns storage exceptions into 500 responses.
 * Deleting hands the work to the service and then answers with the overrides read again
 * afterwards.
 */
package org.zennoren.plugins.customization.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.customization.license.CustomizationLicenseCheck;
import org.zennoren.plugins.customization.storage.CustomizationStorageException;
import org.zennoren.plugins.customization.storage.ThemeOverrideDataService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource for changing Graylog UI themes.
 * <p>
 * Example values:
 * <p>
 * GET /theme
 * returns theme to be applied through UI
 * <p>
 * POST /theme
 * Body: map of theme override values
 * Saves the given overrides and returns the stored result
 */

@PublicCloudAPI
@Tag(name = "Customization/Theme", description = "Manage UI theme overrides")
@RequiresAuthentication
@Path("theme")
@Produces(MediaType.APPLICATION_JSON)
public class ThemeResource extends RestResource implements PluginRestResource {

    public static Logger LOG = LoggerFactory.getLogger(ThemeResource.class);

    private static final String LICENSE_ERROR_MESSAGE = "A valid Enterprise license is required in order to use the Theme Customizer";
    /**
     * HTTP 402 (Payment Required) is returned by every endpoint here when the license check fails.
     */
    private static final int LICENSE_ERROR_STATUS = 402;

    private final CustomizationLicenseCheck licenseChecker;
    private final ThemeOverrideDataService themeOverrideDataService;

    @Inject
    public ThemeResource(CustomizationLicenseCheck licenseChecker,
                         ThemeOverrideDataService themeOverrideDataService) {
        this.licenseChecker = licenseChecker;
        this.themeOverrideDataService = themeOverrideDataService;
    }

    @Operation(summary = "Get existing theme overrides")
    @GET
    @RequiresPermissions("customization:theme:read")
    @NoAuditEvent("No audit for read-only usage")
    public Map<String, Object> getThemeOverrides() {
        checkEnterpriseLicense();

        // The service's map becomes the JSON body unchanged.
        return themeOverrideDataService.get();
    }

    @Operation(summary = "Returns true, if only a default color theme is present in the DB.")
    @GET
    @RequiresPermissions("customization:theme:read")
    @NoAuditEvent("No audit for read-only usage")
    @Path("only_defaults_exist")
    public boolean hasOnlyDefaultThemeOverrides() {
        checkEnterpriseLicense();
        // The answer comes straight from the service; this endpoint only adds the license and
        // permission checks.
        return themeOverrideDataService.onlyDefaultThemeExists();
    }

    @Operation(summary = "Update existing theme overrides")
    @POST
    @RequiresPermissions("customization:theme:update")
    @AuditEvent(type = "customization:theme:update")
    public Map<String, Object> updateThemeOverrides(@Context HttpHeaders headers,
                                                    @Parameter(name = "overrides") Map<String, Object> overrideData,
                                                    @QueryParam("is_default") @Parameter(name = "is_default") Boolean isDefault) {
        checkEnterpriseLicense();

        // The caller's name goes to the service together with the overrides.
        final String user = getCurrentUser().getName();

        try {
            // isDefault is a boxed Boolean and is null when the is_default query parameter is
            // absent; it reaches the service unchanged, so the service decides what null means.
            // The map returned by save becomes the response.
            return themeOverrideDataService.save(overrideData, user, isDefault);
        } catch (CustomizationStorageException ex) {
            // Only CustomizationStorageException becomes a 500 response carrying its message;
            // other exceptions pass through.
            throw new WebApplicationException(ex.getMessage(), Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @Operation(summary = "Delete existing theme overrides")
    @DELETE
    @RequiresPermissions("customization:theme:update")
    @AuditEvent(type = "customization:theme:delete")
    public Map<String, Object> deleteThemeOverrides(@QueryParam("delete_default") @Parameter(name = "delete_default") Boolean deleteDefault) {
        checkEnterpriseLicense();

        // Boolean.TRUE.equals turns a missing delete_default parameter (null) into false, so only
        // an explicit true passes true to delete.
        themeOverrideDataService.delete(Boolean.TRUE.equals(deleteDefault));

        // Calling getThemeOverrides runs the license check again and answers with whatever the
        // service returns after the deletion.
        return getThemeOverrides();
    }

    /**
     * Guard shared by every endpoint: it returns on a valid license, otherwise it throws a
     * WebApplicationException with the message and status 402 before the service is used.
     */
    private void checkEnterpriseLicense() {
        if (licenseChecker.isValid()) {
            return;
        }
        throw new WebApplicationException(LICENSE_ERROR_MESSAGE, LICENSE_ERROR_STATUS);
    }
}
