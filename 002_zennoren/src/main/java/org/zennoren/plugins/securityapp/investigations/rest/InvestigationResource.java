/*
 * Serves the investigation feature as a JAX-RS resource under /investigations, with each endpoint
 * delegating to one of three injected services and wrapping the result. The class-level
 * annotations require an authenticated caller and a security license on every endpoint, and most
 * endpoints also require a specific investigations permission. Reads that depend on what the
 * caller may see pass the Shiro subject from getSubject(), and some also pass the injected
 * SearchUser. Many write endpoints return an UpdateInvestigationResponse whose errors list comes
 * straight from the service, so problems are reported in a normal response body rather than
 * through an HTTP error status. The paginated evidence endpoints turn IllegalArgumentException
 * into NotFoundException, and export turns it into BadRequestException.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.bson.Document;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.common.SecurityAppPermissionsService;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.db.InvestigationPaginatedEvidenceService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationFilterOptions;
import org.zennoren.plugins.securityapp.investigations.rest.export.InvestigationsExportRequest;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.zennoren.security.UserContext;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.RestTools;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.DateTimeZone;

@Tag(name = "SecurityApp/Investigations", description = "Manage Investigations")
@Path("/investigations")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class InvestigationResource extends RestResource implements PluginRestResource {
    /**
     * Handles listing, CRUD, notes, evidence, similarity lookups and export, and is used by almost
     * every endpoint.
     */
    private final InvestigationService investigationService;
    /**
     * Used only by the users and teams endpoints to work out which principals the caller may see.
     */
    private final SecurityAppPermissionsService permissionsService;
    /**
     * Backs only the two paginated evidence endpoints for security events and logs.
     */
    private final InvestigationPaginatedEvidenceService investigationPaginatedEvidenceService;

    @Inject
    public InvestigationResource(InvestigationService investigationService, SecurityAppPermissionsService permissionsService, InvestigationPaginatedEvidenceService investigationPaginatedEvidenceService) {
        this.investigationService = investigationService;
        this.permissionsService = permissionsService;
        this.investigationPaginatedEvidenceService = investigationPaginatedEvidenceService;
    }

    /**
     * The list defaults to page 1 with 15 items, sorted by name ascending, and shows only
     * non-archived investigations unless archived=true is passed.
     */
    @GET
    @Operation(summary = "Get a paginated list of existing investigations")
    @RequiresPermissions("investigations:read")
    public PaginatedResponse<InvestigationListItem> listInvestigations(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                                       @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                                       @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                                       @Parameter(name = "filters") @QueryParam("filters") @DefaultValue("") String filters,
                                                                       @Parameter(name = "user_timezone") @QueryParam("user_timezone") @DefaultValue("UTC") String timeZone,
                                                                       @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema =
                                                                       @Schema(allowableValues = {"name"})) @DefaultValue("name") @QueryParam("sort") String sort,
                                                                       @Parameter(name = "direction", description = "The sort direction", schema =
                                                                       @Schema(allowableValues = {"asc", "desc"})) @DefaultValue("asc") @QueryParam("direction") SortOrder order,
                                                                       @Parameter(name = "archived") @QueryParam("archived") @DefaultValue("false") boolean archived) {
        // Filters arrive separated by ';' and are appended to the query as space-separated terms
        String fullQuery = query + " " + filters.replace(";", " ");
        // For example, query "foo" with filters "status:open;owner:me" becomes "foo status:open
        // owner:me"; empty query and filters still yield a single space. Joda's DateTimeZone.forID
        // rejects an unknown zone id with IllegalArgumentException, which is not caught here. The
        // lambda keeps only investigations whose archived flag equals the request parameter, so
        // archived and active investigations are never mixed in one listing. The sort value is
        // passed through as-is even though the schema only advertises "name".
        return investigationService.findPaginated(
                fullQuery,
                DateTimeZone.forID(timeZone),
                page, perPage, order, sort, (investigation -> investigation.archived() == archived)
        );
    }

    /**
     * This is a POST only so that the field list can travel in a JSON body; nothing is written,
     * hence the NoAuditEvent.
     */
    @POST
    @Path("filter_options")
    @Operation(summary = "Get all possible values for a list of fields")
    @RequiresPermissions("investigations:read")
    @NoAuditEvent("Not changing any data.")
    public InvestigationFilterOptions getFilterOptions(@Parameter(name = "JSON Body") InvestigationFilterOptionsRequest request) {
        // The request body is handed over unchanged, so the service alone decides which fields it
        // supports.
        return investigationService.filterOptions(request);
    }

    /**
     * include_logs_and_events defaults to true, so callers that only need the header fields must
     * pass false explicitly.
     */
    @GET
    @Path("/{id}")
    @Operation(summary = "Get a detailed view of an investigation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "No such investigation")
    })
    @RequiresPermissions("investigations:read")
    public InvestigationDetails getInvestigation(
            @Parameter(name = "id", required = true) @PathParam("id") String id,
            @Parameter(name = "include_logs_and_events", description = "Include full events list (default: true)") @QueryParam("include_logs_and_events") @DefaultValue("true") boolean includeLogsAndEvents,
            @Context SearchUser searchUser) {
        // The subject and SearchUser are forwarded so that the service can restrict the returned
        // details to what the caller may access.
        return investigationService.getInvestigation(id, getSubject(), searchUser, includeLogsAndEvents);
    }

    /**
     * Evidence pages default to 20 per page, unlike the investigation list's 15.
     */
    @GET
    @Timed
    @Path("/{id}/security_events/paginated")
    @Operation(summary = "Get a paginated list of security events for a given investigation")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermissions("investigations:read")
    public PaginatedEvidenceResponse<SecurityEventResponse> getSecurityEventsPage(
            @Parameter(name = "id", required = true) @PathParam("id") String investigationId,
            @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
            @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("20") int perPage) throws NotFoundException {
        // The caller's subject goes to the evidence service so it can apply its own per-user
        // restrictions to the page.
        try {
            return investigationPaginatedEvidenceService.getSecurityEventsPage(investigationId, page, perPage, getSubject());
        } catch (IllegalArgumentException e) {
            // Every IllegalArgumentException from the evidence service, whatever its cause,
            // reaches the client as a not-found error.
            throw new NotFoundException(e);
        }
    }

    /**
     * Mirrors getSecurityEventsPage, with the same defaults and error mapping, but returns message
     * summaries of attached logs instead of security events.
     */
    @GET
    @Timed
    @Path("/{id}/logs/paginated")
    @Operation(summary = "Get a paginated list of logs for a given investigation")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermissions("investigations:read")
    public PaginatedEvidenceResponse<ResultMessageSummary> getLogsPage(
            @Parameter(name = "id", required = true) @PathParam("id") String investigationId,
            @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
            @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("20") int perPage) throws NotFoundException {
        try {
            return investigationPaginatedEvidenceService.getLogsPage(investigationId, page, perPage, getSubject());
        } catch (IllegalArgumentException e) {
            // As with security events, any IllegalArgumentException from the service is reported
            // as not found.
            throw new NotFoundException(e);
        }
    }

    /**
     * Returns 200 with an errors list; a caller must inspect that list because a non-empty one
     * does not change the status code.
     */
    @PUT
    @Path("/{id}")
    @Operation(summary = "Edit an existing investigation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "No such investigation")
    })
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:update")
    public UpdateInvestigationResponse editInvestigation(
            @Parameter(name = "id", required = true) @PathParam("id") String id,
            @Parameter(name = "JSON Body") UpdateInvestigationRequest request) {
        // The service both applies the update and reports the errors.
        List<String> errors = investigationService.editInvestigation(id, request);
        return UpdateInvestigationResponse.builder().errors(errors).build();
    }

    /**
     * Bound to PUT on the collection root, which sets it apart from the single-item edit at PUT
     * /{id}.
     */
    @PUT
    @Operation(summary = "Edit multiple existing investigations")
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:bulkUpdate")
    public UpdateInvestigationResponse bulkEditInvestigations(
            @Parameter(name = "JSON Body") BulkUpdateRequests requests) {

        // Only the inner list is passed on, whereas bulkArchive hands the whole BulkUpdateRequests
        // wrapper to the service.
        List<String> errors = investigationService.bulkEditInvestigations(requests.requests());
        return UpdateInvestigationResponse.builder().errors(errors).build();
    }


    /**
     * Responds with 200 and the created Investigation in the body, not 201 with a Location header.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create a new investigation")
    @RequiresPermissions("investigations:create")
    @AuditEvent(type = "investigations:investigation:create")
    public Response create(@Parameter(name = "JSON Body") CreateInvestigationRequest request, @Context UserContext userContext) {
        // The creating user's id comes from the request's UserContext, not from the body, so a
        // client cannot set a different creator.
        final Investigation investigation = investigationService.createInvestigation(request, userContext.getUserId());
        return Response.ok().entity(investigation).build();
    }

    /**
     * The path variable is named investigationId here, unlike the {id} used by the other
     * single-investigation routes.
     */
    @DELETE
    @Path("/{investigationId}")
    @Operation(summary = "Deletes an existing investigation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "No such investigation")
    })
    @RequiresPermissions("investigations:delete")
    @AuditEvent(type = "investigations:investigation:delete")
    public Response deleteInvestigation(
            @Parameter(name = "investigationId", required = true) @PathParam("investigationId") String investigationId, @Context UserContext userContext) {
        // The response is a plain 200 whenever the service call returns normally; the declared 404
        // can only come from an exception thrown by the service.
        investigationService.deleteInvestigation(investigationId);
        return Response.ok().build();
    }

    /**
     * Uses PUT with a JSON body of ids instead of DELETE, so the id list travels in the request
     * body.
     */
    @PUT
    @Path("/bulk/delete")
    @Operation(summary = "Bulk delete investigations")
    @RequiresPermissions("investigations:delete")
    @AuditEvent(type = "investigations:investigation:bulkDelete")
    public UpdateInvestigationResponse bulkDeleteInvestigations(@Parameter(name = "JSON Body") BulkInvestigationRequest bulkRequest) {
        // Each id is handled by the service, and its problems come back in the errors list rather
        // than failing the whole call.
        List<String> errors = investigationService.deleteInvestigations(bulkRequest.ids());
        return UpdateInvestigationResponse.builder().errors(errors).build();
    }


    /**
     * Both the investigation id and the new archive state come from the path, so no body is
     * needed.
     */
    @PUT
    @Path("/archive/{id}/{archive}")
    @Operation(summary = "Change the archive status of an investigation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "No such investigation")
    })
    @RequiresPermissions("investigations:archive")
    @AuditEvent(type = "investigations:investigation:archive")
    public Response archive(
            @Parameter(name = "id", required = true) @PathParam("id") String id,
            @Parameter(name = "archive", required = true) @PathParam("archive") boolean archive) {
        // JAX-RS converts the archive segment with Boolean.valueOf, so only "true" (any case)
        // archives; for example /archive/abc/yes unarchives investigation abc.
        investigationService.archive(id, archive);
        return Response.ok().build();
    }

    /**
     * The literal /archive path outranks the PUT /{id} template under JAX-RS matching, so this
     * method, not editInvestigation, receives PUT /investigations/archive.
     */
    @PUT
    @Path("/archive")
    @Operation(summary = "Change the archive status of multiple investigations")
    @RequiresPermissions("investigations:archive")
    @AuditEvent(type = "investigations:investigation:bulkArchive")
    public UpdateInvestigationResponse bulkArchive(@Parameter(name = "JSON Body") BulkUpdateRequests requests) {
        // The whole wrapper is passed, so the service reads the ids and archive flags from it
        // itself.
        List<String> errors = investigationService.bulkArchive(requests);
        return UpdateInvestigationResponse.builder().errors(errors).build();
    }

    @POST
    @Path("/{investigationId}/notes")
    @Operation(summary = "Adds a new note to an investigation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "No such investigation")
    })
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:note:create")
    public Response addNewNote(
            @Parameter(name = "investigationId", required = true) @PathParam("investigationId") String investigationId,
            @Parameter(name = "note") String note, @Context UserContext userContext) {
        // The current user's id is recorded as the note's author.
        investigationService.addNewNote(investigationId, note, userContext.getUserId());
        return Response.ok().build();
    }

    /**
     * Identifies the note by both the investigation id and the note id, so a note is always
     * addressed within its investigation.
     */
    @PUT
    @Path("/{investigationId}/notes/{noteId}")
    @Operation(summary = "Edits an existing note of an investigation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "No such note and/or investigation")
    })
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:note:update")
    public Response editNote(
            @Parameter(name = "investigationId", required = true) @PathParam("investigationId") String investigationId,
            @Parameter(name = "noteId", required = true) @PathParam("noteId") String noteId,
            @Parameter(name = "note") String note, @Context UserContext userContext) {
        // The editing user's id is passed along, so the service can attribute the change.
        investigationService.editNote(investigationId, noteId, note, userContext.getUserId());
        return Response.ok().build();
    }

    @DELETE
    @Path("/{investigationId}/notes/{noteId}")
    @Operation(summary = "Deletes an existing note from an investigation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "No such note and/or investigation")
    })
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:note:delete")
    public Response deleteNote(
            @Parameter(name = "investigationId", required = true) @PathParam("investigationId") String investigationId,
            @Parameter(name = "noteId", required = true) @PathParam("noteId") String noteId,
            @Context UserContext userContext) {
        // Unlike addNewNote and editNote, no user id is passed on delete.
        investigationService.deleteNote(investigationId, noteId);
        return Response.ok().build();
    }

    /**
     * Works on the single investigation named in the path; the bulk overload below takes its
     * targets from the request body.
     */
    @PUT
    @Path("/evidence/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Add evidence to multiple investigations")
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:update")
    public UpdateInvestigationResponse addEvidence(
            @Parameter(name = "id", required = true) @PathParam("id") String id,
            @Parameter(name = "JSON Body") UpdateEvidenceRequest request, @Context SearchUser searchUser) {
        // The subject and SearchUser let the service check that the caller may read the evidence
        // being attached.
        return investigationService.addEvidence(id, request, getSubject(), searchUser);
    }

    /**
     * Overloads the path-based addEvidence; the two are told apart only by their routes.
     */
    @PUT
    @Path("/bulk/evidence/add")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Add evidence to multiple investigations")
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:update")
    public UpdateInvestigationResponse addEvidence(@Parameter(name = "JSON Body") BulkAddEvidenceRequest request, @Context SearchUser searchUser) {
        // All target investigations and the evidence come from the request body.
        return investigationService.addEvidence(request, getSubject(), searchUser);
    }

    /**
     * Reports problems in the returned response body, not as an error status.
     */
    @PUT
    @Path("/evidence/update/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Update evidence for an existing investigation")
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:update")
    public UpdateInvestigationResponse updateEvidence(
            @Parameter(name = "id", required = true) @PathParam("id") String id,
            @Parameter(name = "JSON Body") UpdateEvidenceRequest request, @Context SearchUser searchUser) {
        // Takes the same caller context as adding evidence.
        return investigationService.updateEvidence(id, request, getSubject(), searchUser);
    }

    /**
     * Unlike add and update, returns a bare 200 and passes only the id and request to the service.
     */
    @PUT
    @Path("/evidence/remove/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Remove evidence from an existing investigation")
    @RequiresPermissions("investigations:edit")
    @AuditEvent(type = "investigations:investigation:update")
    public Response removeEvidence(
            @Parameter(name = "id", required = true) @PathParam("id") String id,
            @Parameter(name = "JSON Body") UpdateEvidenceRequest request, @Context SearchUser searchUser) {
        investigationService.removeEvidence(id, request);
        return Response.ok().build();
    }

    /**
     * Has no method-level permission, so any authenticated, licensed caller can fetch this list.
     */
    @GET
    @Path("/users")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Retrieve list of users available to be assigned to investigations")
    public UsersResponse getInvestigationUsers(@Context UserContext userContext) {
        // The service is given the permission string "investigations:read" together with the
        // calling user, so the list is computed for that permission.
        Set<SimpleUserDto> visibleUsers = permissionsService.getVisibleUsers("investigations:read", userContext.getUser());

        return UsersResponse.create(visibleUsers);
    }

    /**
     * Like the users endpoint, guarded only by the class-level checks.
     */
    @GET
    @Path("/teams")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Retrieve list of teams available to be assigned to investigations")
    public TeamsResponse getInvestigationTeams(@Context UserContext userContext) {
        // Unlike the users endpoint, no permission string is passed, so teams are resolved from
        // the calling user alone.
        return TeamsResponse.create(permissionsService.getVisibleTeams(userContext.getUser()));
    }

    /**
     * The message is identified by both its index name and message id.
     */
    @GET
    @Path("/evidence/{id}/similar/message/{index}/{messageId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Retrieve messages/events from evidence of the investigation similar to the specified message.")
    @RequiresPermissions("investigations:read")
    @NoAuditEvent("No data is changed.")
    public SimilarEvidenceResponse similarMessageEvidence(@Parameter(name = "id", required = true) @PathParam("id") String id,
                                                          @Parameter(name = "index", required = true) @PathParam("index") String index,
                                                          @Parameter(name = "messageId", required = true) @PathParam("messageId") String messageId,
                                                          @Context SearchUser searchUser) throws NotFoundException {
        // The subject and SearchUser let the service apply the caller's access rules while it
        // searches the evidence for matches.
        return investigationService.similarEvidenceForMessage(id, index, messageId, getSubject(), searchUser);
    }

    /**
     * Event counterpart of similarMessageEvidence; an event id alone is enough to identify the
     * event.
     */
    @GET
    @Path("/evidence/{id}/similar/event/{eventId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Retrieve messages/events from evidence of the investigation similar to the specified event.")
    @RequiresPermissions("investigations:read")
    @NoAuditEvent("No data is changed.")
    public SimilarEvidenceResponse similarEventEvidence(@Parameter(name = "id", required = true) @PathParam("id") String id,
                                                        @Parameter(name = "eventId", required = true) @PathParam("eventId") String eventId,
                                                        @Context SearchUser searchUser) throws NotFoundException {
        return investigationService.similarEvidenceForEvent(id, eventId, getSubject(), searchUser);
    }

    /**
     * The Accept header selects the output format from the listed types, and the filename path
     * segment names the downloaded file.
     */
    @Operation(summary = "Export investigation widget data")
    @POST
    @NoAuditEvent("Exporting investigation widget data does not need audit event")
    @RequiresPermissions("investigations:read")
    @Produces({"text/csv", MediaType.APPLICATION_JSON, "application/yaml", MediaType.APPLICATION_XML, "application/vnd.ms-excel"})
    @Path("/export/{filename}")
    public Response export(@Valid InvestigationsExportRequest investigationsExportRequest,
                           @HeaderParam(value = "Accept") String mediaType,
                           @Parameter(name = "filename") @PathParam("filename") String filename) {
        // Bean validation on the request runs because of @Valid before this body executes.
        try {
            // The service returns raw BSON documents, which the next step reduces to a table.
            final List<Document> searchResult = investigationService.export(investigationsExportRequest, getSubject());

            // Only the columns listed in exportedFieldNames are written, in that order.
            // MediaType.valueOf parses the Accept header inside the try, so a malformed header
            // also ends up as a 400.
            return RestTools.respondWithFile(filename,
                    ExportTabularResultResponse.fromDocumentList(searchResult, investigationsExportRequest.exportedFieldNames()),
                    MediaType.valueOf(mediaType)).build();
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from either the service or the media type parsing becomes a
            // 400 Bad Request.
            throw new BadRequestException(e);
        }
    }
}
