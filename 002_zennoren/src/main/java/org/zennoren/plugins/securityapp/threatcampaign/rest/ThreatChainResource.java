/*
 * Exposes two authenticated, license-gated GET endpoints under /threat_campaigns that delegate to
 * ThreatChainService, passing the current Shiro subject with each call. getSummary turns the
 * service's checked exceptions into HTTP errors. getEventsForThreatChain wraps the returned id
 * list into a DetectionChainEventsResponse. The service is injected once and shared by both
 * endpoints.
 */
package org.zennoren.plugins.securityapp.threatcampaign.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.threatcampaign.DetectionChainSummary;
import org.zennoren.plugins.securityapp.threatcampaign.ThreatChainService;
import org.zennoren.plugins.securityapp.threatcampaign.ThreatStateException;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "SecurityApp/ThreatCampaigns", description = "Threat Campaigns")
@Path("/threat_campaigns")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class ThreatChainResource extends RestResource implements PluginRestResource {

    private final ThreatChainService threatChainService;

    @Inject
    public ThreatChainResource(ThreatChainService threatChainService) {
        this.threatChainService = threatChainService;
    }

    @GET
    @Path("summary_for_event/{eventId}/")
    @Operation(summary = "Get Threat Campaign details for an Event.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Unable to find Event.")
    })
    public DetectionChainSummary getSummary(@Parameter(name = "eventDefinitionId", required = true) @PathParam("eventId") String eventId) {
        try {
            // The subject from getSubject() goes along with the event id, so the service call is
            // tied to the requesting user.
            return threatChainService.getSummary(eventId, getSubject());
        } catch (NotFoundException e) {
            // Rethrown as the JAX-RS NotFoundException so the client gets the documented 404 with
            // the same message, with the cause kept for logs.
            throw new jakarta.ws.rs.NotFoundException(e.getMessage(), e);
        } catch (ThreatStateException e) {
            // A ThreatStateException from the service becomes 400 Bad Request rather than a server
            // error.
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    @GET
    @Path("events_for_threat_campaign/{id}/")
    @Operation(summary = "Get Events for a Threat Campaign.")
    public DetectionChainEventsResponse getEventsForThreatChain(
            @Parameter(name = "id", required = true) @PathParam("id") String id) {
        // Unlike getSummary, nothing is caught here, so any exception from the service propagates
        // unchanged.
        final List<String> events = threatChainService.getEventsForThreatChain(id, getSubject());
        // The count is derived from the list itself, e.g. three ids give event_count 3 and an
        // empty list gives 0.
        return new DetectionChainEventsResponse(id, events.size(), events);
    }
}
