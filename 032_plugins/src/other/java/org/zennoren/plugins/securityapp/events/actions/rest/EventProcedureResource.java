/*
 * Exposes REST endpoints under /event_procedures for creating, reading, listing, editing and
 * deleting event procedures and their steps, and hands each request to one of two injected
 * services. Every endpoint requires an authenticated caller and a valid license, and each create,
 * update and delete endpoint is recorded as an audit event. The list endpoints fold their filter
 * parameter into the query text before paging. Single-item lookups turn an empty result from a
 * service into a 404 response.
 */
package org.zennoren.plugins.securityapp.events.actions.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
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

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.events.procedures.EventProcedure;
import org.zennoren.events.procedures.EventProcedureStep;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureService;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureStepService;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * API for event procedures and their steps.
 */
@Api(value = "EventProcedures", description = "Manage Event Procedures")
@Path("/event_procedures")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class EventProcedureResource extends RestResource implements PluginRestResource {
    /**
     * Serves everything about whole procedures: paging, creation, enriched and per-event reads,
     * updates, deletes and the lookup of procedures that use a given step.
     */
    private final EventProcedureService procedureService;
    /**
     * Serves the step endpoints, and also the view parameter lookup, which this class places among
     * the step operations.
     */
    private final EventProcedureStepService stepService;

    /**
     * Both services arrive through injection, so this resource keeps no state of its own beyond
     * these two references.
     */
    @Inject
    public EventProcedureResource(EventProcedureService eventProcedureService, EventProcedureStepService eventProcedureStepService) {
        this.procedureService = eventProcedureService;
        this.stepService = eventProcedureStepService;
    }

    /**
     * The literal path segment of "/steps" outranks the "/{id}" template under JAX-RS matching
     * rules, so GET /event_procedures/steps reaches listSteps and not getProcedure.
     */
    @GET
    @ApiOperation(value = "Get a paginated list of event procedures")
    @RequiresPermissions("event_procedure:read")
    public PaginatedResponse<EventProcedureResponse> listProcedures(
            @ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
            @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
            @ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query,
            @ApiParam(name = "filters") @QueryParam("filters") @DefaultValue("") String filterString,
            @ApiParam(name = "sort", value = "The field to sort the result on", required = true, allowableValues = "title,description") @DefaultValue("title") @QueryParam("sort") String sort,
            @ApiParam(name = "direction", value = "The sort direction", allowableValues = "asc,desc") @DefaultValue("asc") @QueryParam("direction") SortOrder order) {

        // the filters come as a semicolon separated list and are merged with the query text
        var filterQuery = filterString.replace(";", " ");
        // For query "foo" and filters "owner:me;status:open" this yields "foo owner:me
        // status:open". With both parameters left at their defaults it yields a single space.
        var combinedQuery = query + " " + filterQuery;
        return procedureService.findPaginated(combinedQuery, page, perPage, order, sort, null);
    }

    /**
     * Replies 200 OK rather than 201, with the entity that the service returns as the body, so the
     * client gets back the stored form of the procedure.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new event procedure")
    @RequiresPermissions("event_procedure:manage")
    @AuditEvent(type = "event_procedures:procedure:create")
    public Response createProcedure(@ApiParam(name = "JSON Body") EventProcedure eventProcedureRequest) {
        var procedure = procedureService.create(eventProcedureRequest);

        return Response.ok().entity(procedure).build();
    }

    @GET
    @Path("/{id}")
    @ApiOperation(value = "Get an existing event procedure")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "No such procedure")})
    @RequiresPermissions("event_procedure:read")
    public EventProcedureResponse getProcedure(@ApiParam(name = "id", required = true) @PathParam("id") String procedureId) {
        // The enriched form is returned as is. An empty Optional becomes a JAX-RS
        // NotFoundException, which the runtime renders as a 404.
        return procedureService.getEnriched(procedureId)
                .orElseThrow(() -> new NotFoundException("Could not find procedure with id " + procedureId));
    }

    /**
     * A request such as /event_procedures/steps/abc has the same shape as this template, but it
     * goes to getStep because that template has more literal characters.
     */
    @GET
    @Path("/{id}/{eventId}")
    @ApiOperation(value = "Get an existing event procedure decorated for a specific event")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "No such procedure")})
    @RequiresPermissions("event_procedure:read")
    public EventProcedureResponse getProcedureForEvent(
            @ApiParam(name = "id", required = true) @PathParam("id") String procedureId,
            @ApiParam(name = "eventId", required = true) @PathParam("eventId") String eventId) {
        // A non-empty event id asks the service to decorate the procedure for that event, using
        // the current Shiro subject from RestResource. An empty one falls back to the plain
        // enriched read, so both paths return the same response type.
        var response = !(eventId == null || eventId.isEmpty()) ? procedureService.getForEvent(procedureId, eventId, getSubject())
                : procedureService.getEnriched(procedureId);

        // Both branches produce an Optional, so a single orElseThrow covers a missing procedure in
        // either path.
        return response.orElseThrow(() -> new NotFoundException("Could not find procedure with id " + procedureId));
    }

    @PUT
    @Path("/{id}")
    @ApiOperation(value = "Edit an existing event procedure")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "No such procedure")})
    @RequiresPermissions("event_procedure:manage")
    @AuditEvent(type = "event_procedures:procedure:update")
    public void editProcedure(@ApiParam(name = "id", required = true) @PathParam("id") String procedureId,
                              @ApiParam(name = "JSON Body") EventProcedure eventProcedureRequest) {
        // Copies the request body through its builder and replaces its id with the path id, so the
        // URL decides which procedure is updated, whatever id the body carries.
        procedureService.update(eventProcedureRequest.toBuilder()
                .id(procedureId)
                .build());
    }

    @DELETE
    @Path("/{id}")
    @ApiOperation(value = "Delete an existing procedure")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "No such procedure")})
    @RequiresPermissions("event_procedure:manage")
    @AuditEvent(type = "event_procedures:procedure:delete")
    public void deleteProcedure(@ApiParam(name = "id", required = true) @PathParam("id") String procedureId) {
        // Whether an unknown id leads to the documented 404 depends on what the service does,
        // because this method adds no check of its own.
        procedureService.delete(procedureId);
    }

    @GET
    @Path("/steps")
    @ApiOperation(value = "Get a paginated list of event procedure steps")
    @RequiresPermissions("event_procedure:read")
    public PaginatedResponse<EventProcedureStep> listSteps(
            @ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
            @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
            @ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query,
            @ApiParam(name = "filters") @QueryParam("filters") @DefaultValue("") String filterString,
            @ApiParam(name = "sort", value = "The field to sort the result on", required = true, allowableValues = "title,description") @DefaultValue("title") @QueryParam("sort") String sort,
            @ApiParam(name = "direction", value = "The sort direction", allowableValues = "asc,desc") @DefaultValue("asc") @QueryParam("direction") SortOrder order) {

        // the filters come as a semicolon separated list and are merged with the query text
        var filterQuery = filterString.replace(";", " ");
        // Uses the same merging rule as listProcedures: each semicolon in the filters turns into a
        // space before the filters are appended to the query after a single space.
        var combinedQuery = query + " " + filterQuery;
        return stepService.findPaginated(combinedQuery, page, perPage, order, sort, null);
    }

    @GET
    @Path("/steps/{id}")
    @ApiOperation(value = "Get an existing event procedure step")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "No such event procedure step")})
    @RequiresPermissions("event_procedure:read")
    public Response getStep(@ApiParam(name = "id", required = true) @PathParam("id") String stepId) {
        // A found step is wrapped in a 200 response. A missing one raises a 404 with the step id
        // in its message.
        return stepService.get(stepId)
                .map(definition -> Response.ok(definition).build())
                .orElseThrow(() -> new NotFoundException("Could not find step with id " + stepId));
    }

    @POST
    @Path("/steps")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new event procedure step")
    @RequiresPermissions("event_procedure:manage")
    @AuditEvent(type = "event_procedures:step:create")
    public Response createStep(@ApiParam(name = "JSON Body") EventProcedureStep eventProcedure) {
        // As with procedures, the reply is a 200 whose body is the step that the service returns.
        var step = stepService.create(eventProcedure);

        return Response.ok().entity(step).build();
    }

    @PUT
    @Path("/steps/{id}")
    @ApiOperation(value = "Edit an existing event procedure step")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "No such step")})
    @RequiresPermissions("event_procedure:manage")
    @AuditEvent(type = "event_procedures:step:update")
    public void editStep(@ApiParam(name = "id", required = true) @PathParam("id") String stepId,
                         @ApiParam(name = "JSON Body") EventProcedureStep eventProcedureStepRequest) {
        // The path id overrides any id in the body, in the same way as in editProcedure.
        stepService.update(eventProcedureStepRequest.toBuilder().id(stepId).build());
    }

    @DELETE
    @Path("/steps/{id}")
    @ApiOperation(value = "Delete an existing procedure step")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "No such step")})
    @RequiresPermissions("event_procedure:manage")
    @AuditEvent(type = "event_procedures:step:delete")
    public void deleteStep(@ApiParam(name = "id", required = true) @PathParam("id") String stepId) {
        // Deletes through the step service only. Any effect on procedures that reference this step
        // is left to that service, and callers can check those references first with
        // getStepUsages.
        stepService.delete(stepId);
    }

    @GET
    @Path("/procedures_with_step/{id}")
    @ApiOperation(value = "Get procedures currently using a step")
    @RequiresPermissions("event_procedure:read")
    public Response getStepUsages(@ApiParam(name = "id", required = true) @PathParam("id") String stepId) {
        // Whatever the service returns is sent back as the body of a 200 response. An unused step
        // id is not turned into a 404 here.
        return Response.ok(procedureService.getProceduresWithStep(stepId)).build();
    }

    @GET
    @Path("/view_parameters/{id}")
    @ApiOperation(value = "Get parameters for a view used in an event procedure action")
    @ApiResponses(value = {@ApiResponse(code = 404, message = "No such view")})
    public Response getViewParameters(
            @ApiParam(name = "id", required = true) @PathParam("id") String viewId,
            @Context SearchUser searchUser) {

        try {
            var params = stepService.getViewParameters(viewId, searchUser);
            return Response.ok(params).build();
        } catch (org.graylog2.database.NotFoundException e) {
            throw new NotFoundException(e.getMessage());
        }
    }

}
