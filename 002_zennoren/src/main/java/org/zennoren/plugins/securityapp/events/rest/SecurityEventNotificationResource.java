/*
 * Exposes REST endpoints that run a configured notification for one or several existing security
 * events, passing the caller's subject to the injected notification service. The single-event
 * endpoint turns service failures into HTTP errors. The bulk endpoint checks per-event permissions
 * first, then reports each event's outcome separately in a map keyed by event ID.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.events.EventNotificationFailure;
import org.zennoren.plugins.securityapp.events.SecurityEventNotificationService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.ExceptionUtils;

@Tag(name = "SecurityApp/SecurityEventNotifications", description = "Security-specific Event Notifications")
@Path("/security_events/notifications")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(
        message = "A valid Security license was not found.",
        subject = "/license/security"
)
public class SecurityEventNotificationResource extends RestResource implements PluginRestResource {
    private final SecurityEventNotificationService notificationService;

    @Inject
    public SecurityEventNotificationResource(SecurityEventNotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * Needs both listed permissions. The optional stepId query parameter is forwarded as is and is
     * null when absent.
     */
    @POST
    @Timed
    @Path("/{eventId}/{notificationId}")
    @Operation(summary = "Trigger an alert for an existing event")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns notification response", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Unable to find security event."),
            @ApiResponse(responseCode = "404", description = "Unable to find notification."),
            @ApiResponse(responseCode = "500", description = "Failed to trigger event notification.")
    })
    @RequiresPermissions({
            SecurityEventPermissions.SECURITY_EVENT_EXECUTE_NOTIFICATIONS,
            SecurityEventPermissions.SECURITY_EVENT_CREATE
    })
    @AuditEvent(type = "security_event_notifications:event:execute")
    public SecurityEventNotificationResponse executeForEvent(
            @Parameter(name = "eventId") @PathParam("eventId") @NotBlank String eventId,
            @Parameter(name = "notificationId") @PathParam("notificationId") @NotBlank String notificationId,
            @Parameter(name = "stepId") @QueryParam("stepId") String stepId
    ) {
        try {
            return notificationService.executeNotificationForSecurityEvent(eventId, notificationId, getSubject(), stepId);
        } catch (EventNotificationFailure e) {
            // A notification failure becomes a 500 carrying the root cause message, with the
            // original exception kept as the cause.
            throw new InternalServerErrorException(ExceptionUtils.getRootCauseMessage(e), e);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from the service maps to 404, matching the documented
            // not-found responses.
            throw new NotFoundException(ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    /**
     * eventIds is a Set, so repeated IDs in the JSON collapse to one and each event is notified at
     * most once.
     */
    public record BulkSecurityEventNotificationRequest(Set<String> eventIds, String notificationId) {
    }

    /**
     * POST on the class path with no method-level permission annotation; authorization is done per
     * event ID in the loop below.
     */
    @POST
    @Timed
    @Operation(summary = "Trigger notifications for multiple existing events")
    @AuditEvent(type = "security_event_notifications:event:execute")
    public Map<String, SecurityEventNotificationResult> executeForEvents(@Parameter(name = "JSON Body") BulkSecurityEventNotificationRequest request) {
        // Every check runs before any notification is sent, so one denied ID aborts the request
        // with nothing executed.
        for (String eventId : request.eventIds()) {
            checkPermission(SecurityEventPermissions.SECURITY_EVENT_EXECUTE_NOTIFICATIONS, eventId);
        }

        // Notifications run one after another. The keys come from a Set, so toMap meets no
        // duplicate key, and the lambda never yields null, which toMap would reject.
        return request.eventIds().stream().collect(Collectors.toMap(eventId -> eventId, eventId -> {
            try {
                // Bulk runs always pass null as stepId.
                var response = notificationService.executeNotificationForSecurityEvent(eventId, request.notificationId(), getSubject(), null);
                return new SecurityEventNotificationResult(SecurityEventNotificationResult.Status.OK, response, null);
            } catch (EventNotificationFailure | IllegalArgumentException e) {
                // Only these two exception types become FAILURE entries, so one failing event does
                // not stop the others. Any other exception fails the whole request, even after
                // earlier events were notified.
                return new SecurityEventNotificationResult(SecurityEventNotificationResult.Status.FAILURE, null, ExceptionUtils.getRootCauseMessage(e));
            }
        }));
    }
}
