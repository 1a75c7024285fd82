/*
 * Serves REST endpoints under notifications for listing, reading, creating, updating and deleting
 * custom notifications, each handing the work to the notification data service. Every endpoint
 * runs the license check first, which aborts with status 402 before any storage access, while
 * annotations enforce authentication and read or update permissions. Create and update pass the
 * current user's name along with the change and turn storage exceptions into 500 responses. Delete
 * reads the notification before removing it so that it can return what was removed.
 */
package org.zennoren.plugins.customization.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotEmpty;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.customization.license.CustomizationLicenseCheck;
import org.zennoren.plugins.customization.storage.CustomNotificationDataService;
import org.zennoren.plugins.customization.storage.CustomNotificationDetails;
import org.zennoren.plugins.customization.storage.CustomizationStorageException;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource for changing Graylog UI notifications.
 * <p>
 * Example responses:
 * <p>
 * GET /notifications/{id}
 * returns details for an existing notification
 * <p>
 * GET /notifications
 * returns all existing notifications
 */

@PublicCloudAPI
@Tag(name = "Customization/Notifications", description = "Manage custom notifications")
@RequiresAuthentication
@Path("notifications")
@Produces(MediaType.APPLICATION_JSON)
public class CustomNotificationResource extends RestResource implements PluginRestResource {

    public static Logger LOG = LoggerFactory.getLogger(ThemeResource.class);

    private static final String LICENSE_ERROR_MESSAGE = "A valid Enterprise license is required in order to use custom notifications";
    /**
     * HTTP 402 (Payment Required) is the status every endpoint here answers with when the license
     * check fails.
     */
    private static final int LICENSE_ERROR_STATUS = 402;

    private final CustomizationLicenseCheck licenseChecker;
    private final CustomNotificationDataService customNotificationDataService;

    @Inject
    public CustomNotificationResource(CustomizationLicenseCheck licenseChecker,
                         CustomNotificationDataService customNotificationDataService) {
        this.licenseChecker = licenseChecker;
        this.customNotificationDataService = customNotificationDataService;
    }

    @Operation(summary = "Get all existing notifications")
    @GET
    @RequiresPermissions("customization:notification:read")
    @NoAuditEvent("No audit for read-only usage")
    public Map<String, CustomNotificationDetails> getAllNotifications() {
        // The license check runs before the service call, so an unlicensed request fails with 402
        // without reading storage.
        checkEnterpriseLicense();
        return customNotificationDataService.getAll();
    }

    @Operation(summary = "Create a new notification")
    @POST
    @RequiresPermissions("customization:notification:update")
    @AuditEvent(type = "customization:notification:create")
    public Response createNotification(@Context HttpHeaders headers,
                                       @Parameter(name = "details") CustomNotificationDetails details) {
        checkEnterpriseLicense();

        // The name of the authenticated caller is handed to the service together with the details.
        final String user = getCurrentUser().getName();

        try {
            // Only CustomizationStorageException is turned into a 500 response carrying its
            // message; any other exception from the service passes through unchanged.
            customNotificationDataService.create(details, user);
        } catch (CustomizationStorageException ex) {
            throw new WebApplicationException(ex.getMessage(), Response.Status.INTERNAL_SERVER_ERROR);
        }

        // The response holds the same details object that was passed to create, not a value read
        // back from storage.
        return Response.ok().entity(details).build();
    }

    @Operation(summary = "Get a single notification")
    @GET
    @Path("{id}")
    @RequiresPermissions("customization:notification:read")
    @NoAuditEvent("No audit for read-only usage")
    public CustomNotificationDetails getSingleNotification(
            @Parameter(name = "id") @PathParam("id") @NotEmpty final String id) {
        checkEnterpriseLicense();
        // The service result is returned directly as the JSON body.
        return customNotificationDataService.getById(id);
    }

    @Operation(summary = "Update an existing notification")
    @Path("{id}")
    @PUT
    @RequiresPermissions("customization:notification:update")
    @AuditEvent(type = "customization:notification:update")
    public Response updateNotification(@Context HttpHeaders headers,
                                       @Parameter(name = "id") @PathParam("id") @NotEmpty String id,
                                       @Parameter(name = "details") CustomNotificationDetails details) {
        checkEnterpriseLicense();

        final String user = getCurrentUser().getName();

        try {
            // Unlike create, update answers with the object the service returns, not with the
            // request body.
            CustomNotificationDetails updated = customNotificationDataService.update(id, details, user);
            return Response.ok().entity(updated).build();
        } catch (CustomizationStorageException ex) {
            throw new WebApplicationException(ex.getMessage(), Response.Status.INTERNAL_SERVER_ERROR);
        }

    }

    @Operation(summary = "Delete an existing notifications")
    @DELETE
    @Path("{notificationId}")
    @RequiresPermissions("customization:notification:update")
    @AuditEvent(type = "customization:notification:delete")
    public Response deleteNotification(@Parameter(name = "notificationId", required = true) @PathParam("notificationId") String notificationId) {
        checkEnterpriseLicense();

        // The lookup must come before the delete, because the response carries the notification as
        // it was before removal.
        final CustomNotificationDetails details = customNotificationDataService.getById(notificationId);
        customNotificationDataService.deleteById(notificationId);

        return Response.ok().entity(details).build();
    }


    /**
     * Shared guard for all endpoints: it returns quietly on a valid license and otherwise throws a
     * WebApplicationException with the license message and status 402, which JAX-RS turns into the
     * HTTP response.
     */
    private void checkEnterpriseLicense() {
        if (licenseChecker.isValid()) {
            return;
        }
        throw new WebApplicationException(LICENSE_ERROR_MESSAGE, LICENSE_ERROR_STATUS);
    }
}
