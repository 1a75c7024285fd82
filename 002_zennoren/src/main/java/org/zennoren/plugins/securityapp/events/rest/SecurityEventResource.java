/*
 * Serves the security event REST API: searching and slicing, reading one or many events, opening
 * and upserting single events, bulk edits of owner, status and notes, and listing users, teams and
 * filter values. Each endpoint hands its input to one of three injected services, together with
 * the caller's subject and, where needed, the search user taken from the request context. Bulk
 * edits share one pattern: check the edit permission for every event ID, then make a single
 * service call, so a denied ID stops the request before anything changes. Service
 * IllegalArgumentExceptions become 400 or 404 depending on the endpoint.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.common.SecurityAppPermissionsService;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.SecurityEventSliceService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.investigations.rest.TeamsResponse;
import org.zennoren.plugins.securityapp.investigations.rest.UsersResponse;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.security.UserContext;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.resources.entities.Slices;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.StringUtils;

@Tag(name = "SecurityApp/SecurityEvents", description = "Security-specific state management of Events")
@Path("/security_events")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresLicense(
        message = "A valid Security license was not found.",
        subject = "/license/security"
)
public class SecurityEventResource extends RestResource implements PluginRestResource {

    /**
     * Core event operations. The permissions service below serves only the users and teams lists,
     * and the slice service only the slices endpoint.
     */
    private final SecurityEventService securityEventService;
    private final SecurityAppPermissionsService permissionsService;
    private final SecurityEventSliceService securityEventSliceService;

    @Inject
    public SecurityEventResource(
            final SecurityEventService securityEventService,
            final SecurityAppPermissionsService permissionsService,
            final SecurityEventSliceService securityEventSliceService
    ) {
        this.securityEventService = securityEventService;
        this.permissionsService = permissionsService;
        this.securityEventSliceService = securityEventSliceService;
    }

    @POST
    @Path("/search")
    @Operation(summary = "Search security events")
    @NoAuditEvent("Doesn't change any data, only searches for events")
    public PaginatedResponse<SecurityEventSummary> search(
            @Context SearchUser searchUser,
            @Parameter(name = "JSON body") SecurityEventsSearchRequest request
    ) {
        // Paging and filtering are done by the service; the body is passed on unchanged with the
        // subject and the search user.
        return securityEventService.findPaginated(request, getSubject(), searchUser);
    }

    @POST
    @Path("/slices")
    @Operation(summary = "Find slices for security events search")
    @NoAuditEvent("Doesn't change any data, only searches for slices data")
    public Slices slices(
            @Context SearchUser searchUser,
            @Parameter(name = "JSON body") SecurityEventsSlicesRequest request
    ) {
        // Takes the same kind of inputs as search, but returns slice data from the slice service
        // instead of a page of events.
        return securityEventSliceService.slices(request, getSubject(), searchUser);
    }

    @POST
    @Operation(summary = "Open a new security event")
    @RequiresPermissions(SecurityEventPermissions.SECURITY_EVENT_CREATE)
    @AuditEvent(type = "security_events:event:create")
    public SecurityEvent openEvent(
            @Parameter(name = "JSON Body") CreateSecurityEventRequest request
    ) {
        try {
            return securityEventService.createSecurityEvent(request, getSubject());
        } catch (IllegalArgumentException e) {
            // Needs the create permission. A service IllegalArgumentException becomes a 400 whose
            // message is "Failed to open security event." followed by the cause's message.
            throw new BadRequestException(StringUtils.f("Failed to open security event. %s", e.getMessage()), e);
        }
    }

    /**
     * A failed lookup is reported as 404 with the exception message unchanged. There is no
     * method-level permission annotation; the subject is passed to the service.
     */
    @GET
    @Path("/{eventId}")
    @Operation(summary = "Get a Security Event by ID.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Unable to find security event.")
    })
    public SecurityEventResponse getSecurityEvent(
            @Parameter(name = "eventId", required = true) @PathParam("eventId") String eventId
    ) {
        try {
            return securityEventService.getSecurityEventResponse(eventId, getSubject());
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    /**
     * Creates the security event if none exists for this ID, otherwise updates it, and requires
     * both create and edit. The path has no leading slash, which JAX-RS resolves the same as
     * /{eventId}.
     */
    @PUT
    @Path("{eventId}")
    @Operation(summary = "Upsert a security event." +
            "Automatically creates a security event for the specified event id if one does not exist yet.")
    @ApiResponses(value = {
            @ApiResponse(description = "Success", content = @Content(schema = @Schema(implementation = SecurityEvent.class))),
            @ApiResponse(responseCode = "404", description = "No such security event")
    })
    @AuditEvent(type = "security_events:event:update")
    @RequiresPermissions({
            SecurityEventPermissions.SECURITY_EVENT_CREATE,
            SecurityEventPermissions.SECURITY_EVENT_EDIT
    })
    public Response upsertEvent(
            @Parameter(name = "eventId", required = true) @PathParam("eventId") String eventId,
            @Parameter(name = "JSON Body") UpdateSecurityEventRequest request,
            @Context SearchUser searchUser
    ) {
        try {
            SecurityEventUpsert entity = securityEventService.upsertSecurityEvent(eventId, request, getSubject(), searchUser);
            // The upserted flag picks the status code: true gives 201 Created, false gives 200 OK.
            // Both return the event from the upsert result as the body.
            return Response.status(entity.upserted() ? Response.Status.CREATED : Response.Status.OK).entity(entity.securityEvent()).build();
        } catch (IllegalArgumentException e) {
            // Service validation errors become 400, prefixed with "Failed to edit security
            // event.".
            throw new BadRequestException(StringUtils.f("Failed to edit security event. %s", e.getMessage()), e);
        }
    }

    public record GetSecurityEventsByIdsRequest(@NotEmpty List<String> eventIds) {
    }

    @POST
    @Path("/byIds")
    @Operation(summary = "Get Security Events by IDs.")
    @NoAuditEvent("Bulk retrieval only, no data is changed.")
    public List<SecurityEventResponse> getSecurityEventsByIds(
            @Parameter(name = "ids", required = true) @Valid GetSecurityEventsByIdsRequest request
    ) {
        // No exception is translated here, so any service error propagates unchanged.
        return securityEventService.getSecurityEvents(request.eventIds(), getSubject());
    }

    /**
     * ownerId may be null and is forwarded to the service unchanged.
     */
    public record SetOwnerForEvents(
            @Nullable String ownerId,
            @NotEmpty Set<String> eventIds
    ) {
    }

    @PUT
    @Path("/owner")
    @Operation(summary = "Set owner for multiple Security Events.")
    @AuditEvent(type = "security_events:event:bulkUpdateOwner")
    public void setOwnerForEvents(
            @Parameter(name = "ids", required = true) @Valid SetOwnerForEvents request,
            @Context SearchUser searchUser
    ) {
        // Edit permission is checked per event ID before the single bulk call, so one denied ID
        // leaves every event unchanged.
        for (String eventId : request.eventIds()) {
            checkPermission(SecurityEventPermissions.SECURITY_EVENT_EDIT, eventId);
        }
        securityEventService.setOwners(request.eventIds(), request.ownerId(), getSubject(), searchUser);
    }

    public record SetStatusForEvents(
            @NotNull SecurityEvent.Status status,
            @NotEmpty Set<String> eventIds
    ) {
    }

    @PUT
    @Path("/status")
    @Operation(summary = "Set status for multiple Security Events.")
    @AuditEvent(type = "security_events:event:bulkUpdateStatus")
    public void setStatusForEvents(
            @Parameter(name = "request", required = true) @Valid SetStatusForEvents request,
            @Context SearchUser searchUser
    ) {
        // Same check-all-then-update order as the owner endpoint; @NotNull requires the status.
        for (String eventId : request.eventIds()) {
            checkPermission(SecurityEventPermissions.SECURITY_EVENT_EDIT, eventId);
        }
        securityEventService.setStatus(request.eventIds(), request.status(), getSubject(), searchUser);
    }

    public record AddNotesForEvents(
            @NotBlank String notes,
            @NotEmpty Set<String> eventIds
    ) {
    }

    @PUT
    @Path("/notes")
    @Operation(summary = "Add notes for multiple Security Events.")
    @AuditEvent(type = "security_events:event:bulkAddNote")
    public void addNotesForEvents(
            @Parameter(name = "request", required = true) @Valid AddNotesForEvents request,
            @Context SearchUser searchUser
    ) {
        // Same pattern again; @NotBlank rejects notes that are empty or whitespace only.
        for (String eventId : request.eventIds()) {
            checkPermission(SecurityEventPermissions.SECURITY_EVENT_EDIT, eventId);
        }
        securityEventService.addNotes(request.eventIds(), request.notes(), getSubject(), searchUser);
    }

    @GET
    @Path("/users")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Retrieve list of users available to be assigned to security events")
    public UsersResponse getInvestigationUsers(@Context UserContext userContext) {
        // The first argument is passed as null. The user comes from the injected user context
        // rather than the Shiro subject.
        Set<SimpleUserDto> visibleUsers = permissionsService.getVisibleUsers(null, userContext.getUser());
        return UsersResponse.create(visibleUsers);
    }

    @GET
    @Path("/teams")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Retrieve list of teams available to be assigned to security events")
    public TeamsResponse getInvestigationTeams(@Context UserContext userContext) {
        // Teams visible to the current user, wrapped for the response.
        return TeamsResponse.create(permissionsService.getVisibleTeams(userContext.getUser()));
    }

    @POST
    @Path("filter_options")
    @Operation(summary = "Get all possible values for a list of fields")
    @NoAuditEvent("Not changing any data.")
    public SecurityEventFilterOptions getFilterOptions(
            @Context SearchUser searchUser,
            @Parameter(name = "JSON Body") SecurityEventFilterOptionsRequest request
    ) {
        // Only the search user is passed here, not the subject.
        return securityEventService.filterOptions(request, searchUser);
    }

    /**
     * Investigation IDs arrive under the JSON key investigation_ids. The set must be non-empty and
     * the status non-null.
     */
    public record SetStatusForInvestigationEvents(
            @JsonProperty("investigation_ids") @NotEmpty Set<String> investigationIds,
            @NotNull SecurityEvent.Status status
    ) {
    }

    @PUT
    @Path("/status/investigation")
    @Operation(summary = "Set status for all Security Events associated with an Investigation.")
    @AuditEvent(type = "security_events:event:bulkUpdateStatus")
    public void setStatusForInvestigationEvents(
            @Parameter(name = "request", required = true) @Valid SetStatusForInvestigationEvents request,
            @Context SearchUser searchUser
    ) {
        // Event IDs are resolved from the investigations first, and the target status is passed to
        // that lookup too. The edit permission is then checked on the resolved event IDs, not on
        // the investigation IDs. If the lookup finds no events, the loop does nothing and
        // setStatus receives an empty set.
        Set<String> eventIds = securityEventService.getEventIdsForInvestigation(request.investigationIds(), request.status(), getSubject(), searchUser);
        for (String eventId : eventIds) {
            checkPermission(SecurityEventPermissions.SECURITY_EVENT_EDIT, eventId);
        }
        securityEventService.setStatus(eventIds, request.status(), getSubject(), searchUser);
    }
}
