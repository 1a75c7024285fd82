/*
 * Serves authenticated, license-gated REST endpoints under external_actions for paging, fetching,
 * creating, updating and deleting external action records, plus a ui_mapping view keyed by action
 * id. Every endpoint delegates to the one injected ExternalActionDbService. Create and update
 * first turn the request into an ExternalAction with mapRequestToAction, passing no id for create
 * and the stored id for update. Database errors become 500, except duplicate keys on save, which
 * become 400 naming the action_id. In endpoints taking an id or body, IllegalArgumentException,
 * and everywhere but delete NullPointerException, becomes 400.
 */
package org.zennoren.plugins.contentui.rest;

import com.mongodb.MongoException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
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
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.contentui.ExternalAction;
import org.zennoren.plugins.contentui.ExternalActionDbService;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Tag(name = "ExternalActions", description = "Manage External Actions")
@Path("external_actions")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@RequiresLicense(message = "Could not retrieve Anomaly Detection configuration. A valid Security license was not found.", subject = "/license/security")
public class ExternalActionResource extends RestResource implements PluginRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(ExternalActionResource.class);

    /**
     * Format pattern for 400 messages. An exception message "bad id" becomes "Invalid request. bad
     * id", and a null message becomes "Invalid request. null".
     */
    private static final String INVALID_REQUEST = "Invalid request. %s";
    /**
     * Shared 500 message for failed reads; being public, it can be used outside this class.
     */
    public static final String DB_ERROR_MSG = "Error reading database.";
    private final ExternalActionDbService dbService;

    @Inject
    public ExternalActionResource(ExternalActionDbService dbService) {
        this.dbService = dbService;
    }

    @GET
    @Operation(summary = "Get all External Actions")
    @RequiresPermissions("external_actions:read")
    public PaginatedResponse<ExternalAction> getExternalActions(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                                @Parameter(name = "page_size") @QueryParam("page_size") @DefaultValue("50") int pageSize) {
        try {
            // Defaults give page 1 of 50 records, and action_id is passed to findAll alongside the
            // paging values.
            PaginatedList<ExternalAction> list = dbService.findAll(page, pageSize, "action_id");
            return PaginatedResponse.create("entities", list);
        } catch (MongoException e) {
            // The database error is rethrown as a 500 without being logged here, unlike the
            // single-record endpoints.
            throw new ServerErrorException(DB_ERROR_MSG, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("{id}")
    @Operation(summary = "Get External Action by ID")
    @RequiresPermissions("external_actions:read")
    public ExternalAction getById(@Parameter(name = "id") @PathParam("id") String id) {
        try {
            // A missing record is a 404. A malformed id that makes the lookup throw
            // IllegalArgumentException or NullPointerException becomes a 400.
            return dbService.get(id)
                    .orElseThrow(() -> new NotFoundException("External Action not found. " + id));
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException(DB_ERROR_MSG, Response.Status.INTERNAL_SERVER_ERROR);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new BadRequestException("Invalid External Action ID. " + id);
        }
    }

    @GET
    @Path("ui_mapping")
    @Operation(summary = "Get External Actions mappings as used by the UI")
    public Map<String, ExternalAction> getExternalActionsMapping() {
        try (Stream<ExternalAction> stream = dbService.streamAll()) {
            // When several records share an actionId, the merge function keeps the first one the
            // stream returns and drops the rest. try-with-resources closes the stream afterwards.
            return stream.collect(Collectors.toMap(ExternalAction::actionId, e -> e, (a, b) -> a));
        } catch (MongoException e) {
            throw new ServerErrorException(DB_ERROR_MSG, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @PUT
    @Path("{id}")
    @Operation(summary = "Update an Existing External Action")
    @AuditEvent(type = "content_ui:external_actions:update")
    @RequiresPermissions("external_actions:edit")
    public ExternalAction updateExternalAction(@Parameter(name = "id") @PathParam("id") String id,
                                               @Parameter(name = "action") ExternalActionRequest request) {
        try {
            // The lookup happens before mapping, so an unknown id gives a 404 even when the body
            // is invalid, since NotFoundException is not caught below.
            var current = dbService.get(id).orElseThrow(() -> new NotFoundException("External Action not found: " + id));

            // The stored id, not the raw path string, goes onto the entity, and every other field
            // is taken from the request.
            var dirty = mapRequestToAction(request, current.id());

            return dbService.save(dirty);
        } catch (MongoException | IllegalStateException e) {
            LOG.error(e.getMessage(), e);
            // The instanceof check keeps an IllegalStateException out of the duplicate-key test,
            // and the cast is needed because the multi-catch variable has only the common
            // supertype.
            if (e instanceof MongoException && MongoUtils.isDuplicateKeyError(((MongoException)e))) {
                throw new BadRequestException("action_id is not unique: " + request.actionId());
            }
            throw new ServerErrorException("Error updating External Action", Response.Status.INTERNAL_SERVER_ERROR);
        } catch (IllegalArgumentException | NullPointerException e) {
            String error = String.format(Locale.ENGLISH, INVALID_REQUEST, e.getMessage());
            throw new BadRequestException(error);
        }
    }

    @POST
    @Operation(summary = "Create a new External Action")
    @AuditEvent(type = "content_ui:external_actions:create")
    @RequiresPermissions("external_actions:edit")
    public ExternalAction createExternalAction(@Parameter(name = "action") ExternalActionRequest request) {
        try {
            // No existence check is done; the action is built with a null id and handed straight
            // to save.
            var action = mapRequestToAction(request, null);

            return dbService.save(action);
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);

            // A duplicate-key error is reported to the client with the requested action_id; every
            // other database failure becomes a 500.
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new BadRequestException("action_id is not unique: " + request.actionId());
            }
            throw new ServerErrorException("Error unexpected saving External Action.", Response.Status.INTERNAL_SERVER_ERROR);
        } catch (IllegalArgumentException | NullPointerException e) {
            String error = String.format(Locale.ENGLISH, INVALID_REQUEST, e.getMessage());
            throw new BadRequestException(error);
        }
    }

    @DELETE
    @Path("{id}")
    @Operation(summary = "Delete an existing External Action")
    @AuditEvent(type = "content_ui:external_actions:delete")
    @RequiresPermissions("external_actions:edit")
    public void deleteExternalAction(@Parameter(name = "id") @PathParam("id") String id) {
        try {
            // Loading first turns an unknown id into a 404 before delete is called.
            final var action = dbService.get(id)
                    .orElseThrow(() -> new NotFoundException("External Action not found. " + id));

            dbService.delete(action);
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Error unexpected deleting External Action.", Response.Status.INTERNAL_SERVER_ERROR);
        } catch (IllegalArgumentException e) {
            String error = String.format(Locale.ENGLISH, INVALID_REQUEST, e.getMessage());
            throw new BadRequestException(error);
        }
    }


    /**
     * Copies every request field onto a new ExternalAction; mongoId is null for create and the
     * stored id for update.
     */
    private static ExternalAction mapRequestToAction(ExternalActionRequest request, String mongoId) {
        return ExternalAction.builder()
                .id(mongoId)
                .actionId(request.actionId())
                .type(request.type())
                .title(request.title())
                .fieldNames(request.fieldNames())
                .options(request.options())
                .build();
    }
}
