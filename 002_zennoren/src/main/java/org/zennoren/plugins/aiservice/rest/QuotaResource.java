/*
 * Exposes GET /ai/quota, which returns the quota status for AI calls as JSON by delegating to
 * QuotaService; only authenticated callers reach it.
 */
package org.zennoren.plugins.aiservice.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.securityapp.investigations.ai.response.QuotaStatusResponse;
import org.zennoren.plugins.securityapp.investigations.ai.service.QuotaService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The class-level RequiresAuthentication applies to every method here, which is the single
 * quotaStatus endpoint.
 */
@Tag(name = "AI/Quota", description = "Managing Quota for AI features")
@Path("/ai/quota")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
public class QuotaResource extends RestResource implements PluginRestResource {
    private final QuotaService quotaService;

    @Inject
    public QuotaResource(QuotaService quotaService) {
        this.quotaService = quotaService;
    }

    /**
     * The response codes listed here only feed the generated API docs. Which errors actually occur
     * depends on QuotaService, since this method adds no checks of its own.
     */
    @GET
    @Operation(summary = "Provides details about quota status related to AI-related calls")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns quota status", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "401", description = "Not authorized"),
            @ApiResponse(responseCode = "404", description = "Quota status not found"),
            @ApiResponse(responseCode = "429", description = "Too many requests")
    })
    public QuotaStatusResponse quotaStatus() {
        // Any exception from the service propagates unchanged to the JAX-RS layer for mapping.
        return quotaService.getQuotaStatus();
    }
}
