/*
 * Exposes the AI on/off switch over REST under /ai/config. POST and DELETE on /ai_enabled write an
 * AIClusterConfig set to true or false, and GET returns the stored record. Every call needs an
 * authenticated user and a license matching either listed subject. The two writes need the edit
 * permission and emit audit events, while reading needs only the read permission.
 */
package org.zennoren.plugins.securityapp.investigations.ai.config;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "SecurityApp/AI/Config")
@Path("/ai/config")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(
        message = "A valid license was not found.",
        anySubject = {
                "/license/security",
                "/license/enterprise"
        })
public class AIConfigResource extends RestResource implements PluginRestResource {
    // This service holds all of the resource's state, and each write replaces the whole stored
    // AIClusterConfig.
    private final ClusterConfigService clusterConfigService;

    @Inject
    public AIConfigResource(
            ClusterConfigService clusterConfigService
    ) {
        this.clusterConfigService = clusterConfigService;
    }

    @POST
    @Path("/ai_enabled")
    @Operation(summary = "Enables AI functionality")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Success"),
            @ApiResponse(responseCode = "403", description = "User not permitted to enable AI")
    })
    @AuditEvent(type = "investigations:investigation:enableAi")
    @RequiresPermissions("investigations_ai_config:edit")
    public void enableAI() {
        // Writes a full record, so enabling twice leaves the same stored value.
        clusterConfigService.write(new AIClusterConfig(true));
    }

    @DELETE
    @Path("/ai_enabled")
    @Operation(summary = "Disables AI functionality")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Success"),
            @ApiResponse(responseCode = "403", description = "User not permitted to disable AI")
    })
    @AuditEvent(type = "investigations:investigation:disableAi")
    @RequiresPermissions("investigations_ai_config:edit")
    public void disableAI() {
        // Stores false rather than removing the entry, so later reads see an explicit false.
        clusterConfigService.write(new AIClusterConfig(false));
    }

    @GET
    @Operation(summary = "Gets AI configuration")
    @RequiresPermissions("investigations_ai_config:read")
    public AIClusterConfig aiClusterConfig() {
        // Returns whichever record was last written by the two endpoints above.
        return clusterConfigService.get(AIClusterConfig.class);
    }
}
