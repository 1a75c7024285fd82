/*
 * Lets an authenticated user holding the illuminate_bundle_management:install permission start an
 * Illuminate processing restart on this node and then poll whether one is running. POST passes the
 * request to submitBackgroundRestart and sends no body. GET wraps getRestartInProgress in a
 * RestartStatus.
 */
package org.zennoren.plugins.illuminate.rest;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.illuminate.processing.state.ProcessingRestartService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "Illuminate/ProcessingRestart", description = "Provides capability to submit background Illuminate processing " +
        "restarts.")
@Path("/processing/restart")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IlluminateRestartResource extends RestResource implements PluginRestResource {
    private static final String LICENSE_NOT_FOUND_ERROR = "A valid Enterprise license was not found.";

    /**
     * This is the only dependency; the resource keeps no restart state of its own and reads
     * everything through this service.
     */
    private final ProcessingRestartService restartService;

    @Inject
    public IlluminateRestartResource(ProcessingRestartService restartService) {
        this.restartService = restartService;
    }

    @POST
    @Timed
    @Operation(summary = "Reload and restart Illuminate processing on the current node.")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:processing:restart")
    public void restartProcessing() {
        // A void resource method makes JAX-RS answer 204 No Content, so callers learn when the
        // restart ends only by polling the GET endpoint.
        restartService.submitBackgroundRestart();
    }

    @GET
    @Operation(summary = "Get the status of Illuminate restart.")
    @RequiresPermissions("illuminate_bundle_management:install")
    public RestartStatus getInstallationStatus() {
        return new RestartStatus(restartService.getRestartInProgress());
    }

    /**
     * The flag is written under the JSON key install_in_progress, so clients must read that key
     * for the restart state.
     */
    public record RestartStatus(
            @JsonProperty("install_in_progress")
            boolean installInProgress
    ) {}
}
