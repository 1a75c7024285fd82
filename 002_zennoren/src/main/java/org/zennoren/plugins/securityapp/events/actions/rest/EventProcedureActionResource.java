/*
 * Exposes two REST endpoints that run an event procedure step action: a GET for one step and an
 * optional event given as query parameters, and a POST for one step across a list of event IDs
 * given in a JSON body. Both endpoints pass the current Shiro subject to the injected service and
 * wrap its result in a JSON record. Callers must be authenticated, hold `security_event:create`
 * and have a valid license. Each call is audited under the `action` event types, whose formatter
 * reads `stepId`/`eventId` from query parameters or `step_id`/`event_ids` from the body.
 */
package org.zennoren.plugins.securityapp.events.actions.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureActionService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "EventProcedureActions", description = "Execute Event Procedure Actions")
@Path("/event_procedure_actions")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class EventProcedureActionResource extends RestResource implements PluginRestResource {

    static final int MAX_BULK_EVENT_IDS = 1_000;

    private final EventProcedureActionService actionService;

    @Inject
    public EventProcedureActionResource(EventProcedureActionService actionService) {
        this.actionService = actionService;
    }

    /**
     * JSON reply of the single-event endpoint, carrying only the URI the service returned, under
     * the key `redirect_uri`.
     */
    public record EventProcedureActionResponse(@JsonProperty("redirect_uri") String redirectUri) {
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Execute an Event Procedure Step action")
    @RequiresPermissions("security_event:create")
    @AuditEvent(type = EventProcedureAuditEventTypes.ACTION_EXECUTE)
    public Response handleEventProcedureAction(@Parameter(name = "stepId", required = true) @QueryParam("stepId")
                                               String stepId,
                                               @Parameter(name = "eventId") @QueryParam("eventId")
                                               String eventId) {

        // `eventId` is not required, so it is null when the query parameter is absent and is
        // passed on unchanged. The service decides what a missing event means.
        final String targetUri = this.actionService.handleAction(eventId,
                stepId,
                getSubject());
        return Response.ok(new EventProcedureActionResponse(targetUri)).build();
    }

    public record BulkActionRequest(@JsonProperty("step_id") @NotBlank String stepId,
                                    @JsonProperty("event_ids") @NotEmpty List<String> eventIds) {
    }

    /**
     * Response to a bulk event procedure action request.
     *
     * @param redirectUri    - redirect URI for redirect-producing actions. Null otherwise.
     * @param eventsActioned - number of events processed
     * @param errors         - list of error messages, if any individual events failed
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record BulkActionResponse(@JsonProperty("redirect_uri") @Nullable String redirectUri,
                                     @JsonProperty("events_actioned") int eventsActioned,
                                     @JsonProperty("errors") List<String> errors) {
    }

    @POST
    @Path("/bulk")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Execute an Event Procedure Step action for multiple events")
    @RequiresPermissions("security_event:create")
    @AuditEvent(type = EventProcedureAuditEventTypes.ACTION_BULK_EXECUTE)
    public Response handleBulkEventProcedureAction(@Parameter(name = "JSON Body") @Valid BulkActionRequest request) {
        // Runs after validation, so the list here has at least one entry. Only the upper limit
        // needs checking.
        if (request.eventIds().size() > MAX_BULK_EVENT_IDS) {
            throw new BadRequestException("Too many event IDs. Maximum allowed is " + MAX_BULK_EVENT_IDS
                    + ", but received " + request.eventIds().size() + ".");
        }
        // The service builds the whole `BulkActionResponse`, including per-event error messages,
        // and it is returned unchanged. Because of `NON_NULL`, a null redirect URI is left out of
        // the JSON.
        final BulkActionResponse response = this.actionService.handleBulkAction(request.stepId(),
                request.eventIds(),
                getSubject());
        return Response.ok(response).build();
    }
}
