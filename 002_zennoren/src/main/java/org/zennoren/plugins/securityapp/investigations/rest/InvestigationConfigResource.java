/*
 * Serves the investigations configuration over REST. A GET returns the whole configuration object
 * from InvestigationService. A POST takes a boolean from the path, hands it to the service to turn
 * notifications on or off, and sends the same value back. Every request first passes the
 * class-level authentication and license checks, then the per-method Shiro permission check.
 * Reading needs the read permission, while the toggle needs the manage permission and is recorded
 * as an audit event.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "SecurityApp/Investigations/Config", description = "Manage Investigations Config")
@Path("/investigations/config")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class InvestigationConfigResource extends RestResource implements PluginRestResource {

    /**
     * The only collaborator. Both endpoints delegate to it, so the resource keeps no configuration
     * state of its own.
     */
    private final InvestigationService investigationService;

    @Inject
    public InvestigationConfigResource(InvestigationService investigationService) {
        this.investigationService = investigationService;
    }

    @GET
    @Operation(summary = "Get investigations configuration")
    @RequiresPermissions(InvestigationPermissions.INVESTIGATIONS_READ)
    public InvestigationsConfig getInvestigation() {
        // Returned as the service supplies it and serialized as JSON, per the class-level Produces
        // annotation.
        return this.investigationService.getConfig();
    }

    /**
     * The notificationsEnabled path segment is bound to a primitive boolean, so a request always
     * carries an explicit value for the toggle.
     */
    @POST
    @Path("/notifications/{notificationsEnabled}")
    @Operation(summary = "Update investigation configuration.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "No such investigation")
    })
    @RequiresPermissions(InvestigationPermissions.INVESTIGATIONS_MANAGE)
    @AuditEvent(type = "investigations:investigation:enableNotifications")
    public NotificationConfigResponse updateConfiguration(@Parameter(name = "notificationsEnabled", required = true) @PathParam("notificationsEnabled") boolean notificationsEnabled) {
        // The response echoes the requested flag instead of reading the configuration back from
        // the service after the update.
        this.investigationService.enableNotifications(notificationsEnabled);
        return new NotificationConfigResponse(notificationsEnabled);
    }

}
