/*
 * Serves REST endpoints under /event_procedures for listing, reading, creating, editing and
 * deleting event procedures and their steps. It also answers which procedures use a step and which
 * parameters a view has. Each handler first checks a permission scoped to the entity id, through
 * an annotation, checkPermission or UserContext.isPermitted, and then delegates to the procedure
 * or step service. Writes record the change with RecentActivityService only after the store call
 * returns; creates also apply an optional share request. The class keeps no per-request state
 * beyond its injected services.
 */
package org.zennoren.plugins.securityapp.events.actions.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.events.procedures.EventProcedure;
import org.zennoren.events.procedures.EventProcedureStep;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureGRNTypes;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureService;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureStepService;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.startpage.recentActivities.RecentActivityService;
import org.zennoren.security.UserContext;
import org.zennoren.security.shares.CreateEntityRequest;
import org.zennoren.security.shares.EntitySharesService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Every endpoint below inherits these rules: the caller must be authenticated, a valid security
 * license must be present, and responses are JSON.
 */
@Tag(name = "EventProcedures", description = "Manage Event Procedures")
@Path("/event_procedures")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class EventProcedureResource extends RestResource implements PluginRestResource {

    /**
     * Injected once through the constructor and only read afterwards, so all requests share the
     * same service instances.
     */
    private final EventProcedureService procedureService;
    private final EventProcedureStepService stepService;
    private final EntitySharesService entitySharesService;
    private final RecentActivityService recentActivityService;

    @Inject
    public EventProcedureResource(EventProcedureService procedureService,
                                  EventProcedureStepService stepService, EntitySharesService entitySharesService,
                                  RecentActivityService recentActivityService) {
        this.procedureService = procedureService;
        this.stepService = stepService;
        this.entitySharesService = entitySharesService;
        this.recentActivityService = recentActivityService;
    }

    @GET
    @Operation(summary = "Get a paginated list of event procedures")
    public PaginatedResponse<EventProcedureResponse> listProcedures(@Parameter(name = "page")
            @QueryParam("page") @DefaultValue("1") int page,
            @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
            @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
            @Parameter(name = "filters") @QueryParam("filters") @DefaultValue("") String filters,
            @Parameter(name = "sort", description = "The field to sort the result on", required = true,
                    schema = @Schema(allowableValues = {"title", "description"})) @DefaultValue("title")
            @QueryParam("sort") String sort,
            @Parameter(name = "direction", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"}))
            @DefaultValue("asc") @QueryParam("direction") SortOrder order) {
        // Filters arrive separated by semicolons and are folded into the free-text query as
        // space-separated terms. For example, query "foo" with filters "a:1;b:2" becomes "foo a:1
        // b:2". When both are empty the result is a single space, not an empty string.
        final String searchQuery = query + " " + filters.replace(";", " ");
        // The lambda is handed to findPaginated as a per-procedure test of read permission on that
        // procedure's own id.
        return procedureService.findPaginated(searchQuery, page, perPage, order, sort, procedure -> isPermitted("event_procedures:read", procedure.id()));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create a new event procedure")
    @RequiresPermissions("event_procedures:create")
    @AuditEvent(type = "event_procedures:procedure:create")
    public Response createProcedure(@Parameter(name = "JSON Body") CreateEntityRequest<EventProcedure> createEntityRequest,
                                    @Context UserContext userContext) {
        final EventProcedure procedure = createEntityRequest.entity();

        // Sharing and the activity record both use the id of the procedure returned here, so
        // creation has to happen before either of them.
        final EventProcedure createdProcedure = procedureService.create(procedure, userContext.getUser());
        // Shares are changed only when the request carries a share request; otherwise nothing is
        // shared at this point.
        createEntityRequest.shareRequest().ifPresent(shareRequest -> entitySharesService.updateEntityShares(EventProcedureGRNTypes.EVENT_PROCEDURE, createdProcedure.id(), shareRequest, userContext.getUser()));
        recentActivityService.create(createdProcedure.id(), EventProcedureGRNTypes.EVENT_PROCEDURE, userContext.getUser());
        return Response.ok().entity(createdProcedure).build();
    }

    @GET
    @Path("/{id}")
    @Operation(summary = "Get an existing event procedure")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "No such procedure"),
    })
    public EventProcedureResponse getProcedure(@Parameter(name = "id", required = true) @PathParam("id") String id, @Context UserContext userContext) {
        // The permission test runs before the lookup. A caller without read permission therefore
        // gets 403 whether or not the id exists.
        if (!userContext.isPermitted("event_procedures:read", id)) {
            throw new ForbiddenException();
        }
        // getEnriched wraps the procedure as an EventProcedureResponse; an empty Optional becomes
        // a 404 carrying the id in its message.
        return procedureService.getEnriched(id)
                .orElseThrow(() -> new NotFoundException("Could not find procedure with id " + id));
    }

    @GET
    @Path("/{id}/{eventId}")
    @Operation(summary = "Get an existing event procedure decorated for a specific event")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "No such procedure"),
    })
    public EventProcedureResponse getProcedureForEvent(@Parameter(name = "id", required = true) @PathParam("id") String id, @Parameter(name = "eventId", required = true) @PathParam("eventId") String eventId, @Context UserContext userContext) {
        if (!userContext.isPermitted("event_procedures:read", id)) {
            throw new ForbiddenException();
        }
        Optional<EventProcedureResponse> possibleProcedure;
        // A null or empty eventId falls back to the plain enriched lookup. Otherwise the
        // event-specific lookup also receives the current subject.
        if (eventId != null && !eventId.isEmpty()) {
            possibleProcedure = procedureService.getForEvent(id, eventId, getSubject());
        } else {
            possibleProcedure = procedureService.getEnriched(id);
        }
        return possibleProcedure
                .orElseThrow(() -> new NotFoundException("Could not find procedure with id " + id));
    }

    @PUT
    @Path("/{id}")
    @Operation(summary = "Edit an existing event procedure")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "No such procedure")
    })
    @AuditEvent(type = "event_procedures:procedure:update")
    public EventProcedure editProcedure(
            @Parameter(name = "id", required = true) @PathParam("id") String id,
            @Parameter(name = "JSON Body") EventProcedure procedure, @Context UserContext userContext) {
        // Throws, and stops the request, when the caller lacks edit permission on this id.
        checkPermission("event_procedures:edit", id);
        // The id from the path replaces any id in the body, so the update always targets the id
        // that was just permission-checked.
        final EventProcedure updated_procedure = procedureService.update(procedure.toBuilder().id(id).build());
        // Reached only if update returned normally; a failed update writes no activity record.
        recentActivityService.update(id, EventProcedureGRNTypes.EVENT_PROCEDURE, userContext.getUser());
        return updated_procedure;
    }

    @DELETE
    @Path("/{id}")
    @Operation(summary = "Delete an existing procedure")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "No such procedure")
    })
    @AuditEvent(type = "event_procedures:procedure:delete")
    public Response deleteProcedure(
            @Parameter(name = "id", required = true) @PathParam("id") String id, @Context UserContext userContext) {
        checkPermission("event_procedures:delete", id);
        EventProcedure procedure;
        try {
            // The procedure is loaded before deletion so that its id and title are still available
            // for the activity record once it is gone.
            procedure = procedureService.get(id)
                .orElseThrow(() -> new NotFoundException("Could not find procedure with id " + id + " to delete"));
            procedureService.delete(id);
        } catch (NotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure from get or delete becomes a 400 with the exception message as its
            // reason phrase, and no activity record is written.
            return Response.status(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()).build();
        }
        // Uses the title captured before deletion, because the stored procedure no longer exists
        // at this point.
        recentActivityService.delete(procedure.id(), EventProcedureGRNTypes.EVENT_PROCEDURE, procedure.title(), userContext.getUser());
        return Response.ok().build();
    }

    @GET
    @Path("/steps")
    @Operation(summary = "Get a paginated list of event procedure steps")
    public PaginatedResponse<EventProcedureStep> listSteps(@Parameter(name = "page")
            @QueryParam("page") @DefaultValue("1") int page,
            @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
            @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
            @Parameter(name = "filters") @QueryParam("filters") @DefaultValue("") String filters,
            @Parameter(name = "sort", description = "The field to sort the result on", required = true,
                    schema = @Schema(allowableValues = {"title", "description"})) @DefaultValue("title")
            @QueryParam("sort") String sort,
            @Parameter(name = "direction", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"}))
            @DefaultValue("asc") @QueryParam("direction") SortOrder order) {
        // Builds the search string the same way as listProcedures: semicolons in filters become
        // spaces before the filters are appended to the query.
        final String searchQuery = query + " " + filters.replace(";", " ");
        // Each step is tested for read permission on its own id before it can appear in the page.
        return stepService.findPaginated(searchQuery, page, perPage, order, sort, step -> isPermitted("event_procedure_steps:read", step.id()));
    }

    @GET
    @Path("/steps/{id}")
    @Operation(summary = "Get an existing event procedure step")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "No such event procedure step"),
    })
    public EventProcedureStep getStep(@Parameter(name = "id", required = true) @PathParam("id") String id) {
        // Fails with a forbidden response before the lookup, so a missing id reaches 404 only for
        // callers who hold read permission on it.
        checkPermission("event_procedure_steps:read", id);
        return stepService.get(id)
                .orElseThrow(() -> new NotFoundException("Could not find step with id " + id));
    }

    @POST
    @Path("/steps")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create a new event procedure step")
    @RequiresPermissions("event_procedure_steps:create")
    @AuditEvent(type = "event_procedures:step:create")
    public Response createStep(@Parameter(name = "JSON Body") CreateEntityRequest<EventProcedureStep> createEntityRequest,
                               @Context UserContext userContext) {
        final EventProcedureStep step = createEntityRequest.entity();

        // validate returns null for an acceptable step and a message otherwise. A message ends the
        // request with 400 before anything is stored, shared or recorded.
        final String validationResult = stepService.validate(step);
        if (validationResult != null) {
            return Response.status(Response.Status.BAD_REQUEST.getStatusCode(), validationResult).build();
        }

        // The created step's id, not any id in the request body, is used for sharing and the
        // activity record below.
        final EventProcedureStep createdStep = stepService.create(step, userContext.getUser());
        createEntityRequest.shareRequest().ifPresent(shareRequest -> entitySharesService.updateEntityShares(EventProcedureGRNTypes.EVENT_PROCEDURE_STEP, createdStep.id(), shareRequest, userContext.getUser()));
        recentActivityService.create(createdStep.id(), EventProcedureGRNTypes.EVENT_PROCEDURE_STEP, userContext.getUser());
        return Response.ok().entity(createdStep).build();
    }

    @PUT
    @Path("/steps/{id}")
    @Operation(summary = "Edit an existing event procedure step")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "No such step")
    })
    @AuditEvent(type = "event_procedures:step:update")
    public EventProcedureStep editStep(@Parameter(name = "id", required = true) @PathParam("id") String id,
                                             @Parameter(name = "JSON Body") EventProcedureStep step, @Context UserContext userContext) {
        checkPermission("event_procedure_steps:edit", id);
        // As with procedures, the path id overrides the body id, so only the checked step can be
        // changed.
        final EventProcedureStep updated_step = stepService.update(step.toBuilder().id(id).build());
        // Recorded only after update returns; an exception from update skips it.
        recentActivityService.update(id, EventProcedureGRNTypes.EVENT_PROCEDURE_STEP, userContext.getUser());
        return updated_step;
    }

    @DELETE
    @Path("/steps/{id}")
    @Operation(summary = "Delete an existing procedure step")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "No such step")
    })
    @AuditEvent(type = "event_procedures:step:delete")
    public Response deleteStep(
            @Parameter(name = "id", required = true) @PathParam("id") String id, @Context UserContext userContext) {
        checkPermission("event_procedure_steps:delete", id);
        EventProcedureStep step;
        try {
            // The step is fetched first so its title survives for the activity record. A missing
            // step is rethrown as 404; any other failure from get or delete turns into a 400.
            step = stepService.get(id)
                .orElseThrow(() -> new NotFoundException("Could not find step with id " + id + " to delete"));
            stepService.delete(id);
        } catch (NotFoundException e) {
            throw e;
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()).build();
        }
        // Runs only after a successful delete, using the step captured before it was removed.
        recentActivityService.delete(step.id(), EventProcedureGRNTypes.EVENT_PROCEDURE_STEP, step.title(), userContext.getUser());
        return Response.ok().build();
    }

    @GET
    @Path("/procedures_with_step/{id}")
    @Operation(summary = "Get procedures currently using a step")
    public Response getStepUsages(
            @Parameter(name = "id", required = true) @PathParam("id") String stepId) {
        // Requires read permission on the step id. The list from getProceduresWithStep is then
        // returned as the response body.
        checkPermission("event_procedure_steps:read", stepId);
        return Response.ok(procedureService.getProceduresWithStep(stepId)).build();
    }

    @GET
    @Path("/view_parameters/{id}/{type}")
    @Operation(summary = "Get parameters for a view used in an event procedure action")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "No such view"),
    })
    public Set<org.zennoren.plugins.views.search.Parameter> getViewParameters(
            @Parameter(name = "id", required = true) @PathParam("id") String id, @Parameter(name = "type", required = true) @PathParam("type") String type,
            @Context SearchUser searchUser) {
        // The required permission depends on type: "dashboard" needs dashboards:read on the id,
        // and any other value needs view:read.
        String requiredPermission = type.equals("dashboard") ? "dashboards:read" : "view:read";
        checkPermission(requiredPermission, id);
        try {
            return stepService.getViewParameters(id, searchUser);
        } catch (org.graylog2.database.NotFoundException e) {
            throw new NotFoundException(e.getMessage());
        }
    }

}
