/*
 * Serves create, read, update and delete endpoints under summary_templates, plus a ui_mapping
 * view, all backed by the injected MessageSummaryTemplateDbService. Requests arrive as
 * MessageSummaryTemplateRequest and are turned into entities by createTemplate. Update and delete
 * load the stored record first, so a missing id becomes a 404. Save receives the stored id on
 * update and null on create. Driver errors become 500, duplicate-key errors on create and update
 * become a 400 naming the template_id, and argument errors become a 400 with the INVALID_REQUEST
 * text. A NotFoundException passes through each try block untouched.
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

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.contentui.MessageSummaryTemplate;
import org.zennoren.plugins.contentui.MessageSummaryTemplateDbService;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

@Tag(name = "MessageSummaryTemplates", description = "Manage Message Summary Templates")
@Path("summary_templates")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@RequiresLicense(message = "Could not retrieve Anomaly Detection configuration. A valid Security license was not found.", subject = "/license/security")
public class MessageSummaryTemplateResource extends RestResource implements PluginRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(MessageSummaryTemplateResource.class);

    /**
     * Format for 400 messages: with an exception message of "bad id" it yields "Invalid request.
     * bad id".
     */
    public static final String INVALID_REQUEST = "Invalid request. %s";

    private final MessageSummaryTemplateDbService dbService;

    @Inject
    public MessageSummaryTemplateResource(MessageSummaryTemplateDbService dbService) {
        this.dbService = dbService;
    }

    @GET
    @Path("{id}")
    @Operation(summary = "Get Message Summary Template by ID")
    @RequiresPermissions("summary_templates:read")
    public MessageSummaryTemplate getById(@Parameter(name = "id") @PathParam("id") String id) {
        try {
            // A missing id gives a 404. Argument or null errors give a 400 naming the id, without
            // logging.
            return dbService.get(id)
                                                             .orElseThrow(() -> new NotFoundException("Message Summary Template not found. " + id));
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Error reading database.", INTERNAL_SERVER_ERROR);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new BadRequestException("Invalid Message Summary Template ID. " + id);
        }
    }

    @GET
    @Operation(summary = "Get All Message Summary Templates")
    @RequiresPermissions("summary_templates:read")
    public PaginatedResponse<MessageSummaryTemplate> getAll(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                            @Parameter(name = "page_size") @QueryParam("page_size") @DefaultValue("50") int pageSize) {
        try {
            // page defaults to 1 and page_size to 50. Both go to findAll unchanged, together with
            // "title" as its third argument, and the page is wrapped under the key entities.
            final PaginatedList<MessageSummaryTemplate> list = dbService.findAll(page, pageSize, "title");
            return PaginatedResponse.create("entities", list);
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Error reading database.", INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("ui_mapping")
    @Operation(summary = "Get message summary template mapping as used by UI")
    public Map<String, SummaryTemplateResponse> getTemplateMapping() {
        // Closed by try-with-resources once the map is built or an error is thrown.
        try (final Stream<MessageSummaryTemplate> stream = dbService.streamAll()) {
            // Maps each templateId to a response holding only the summary. When two templates
            // share a templateId, the first one streamed wins, so toMap does not throw on the
            // duplicate.
            return stream.collect(Collectors.toMap(MessageSummaryTemplate::templateId,
                                                   SummaryTemplateResponse::create,
                                                   (a, b) -> a));
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Unexpected error reading database", INTERNAL_SERVER_ERROR);
        }
    }


    @POST
    @Operation(summary = "Create a new Message Summary Template")
    @AuditEvent(type = "content_ui:summary_templates:create")
    @RequiresPermissions("summary_templates:edit")
    public MessageSummaryTemplate createSummaryTemplate(@Parameter(name = "template") MessageSummaryTemplateRequest request) {
        try {
            // A null id marks a new record, unlike update, which passes the stored id.
            final MessageSummaryTemplate dirty = createTemplate(request, null);
            return dbService.save(dirty);

        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            // A duplicate-key write is reported as a 400 naming the requested template_id; any
            // other driver error becomes a generic 500.
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new BadRequestException("template_id is not unique: " + request.templateId());
            } else {
                throw new ServerErrorException("Unexpected error saving template", INTERNAL_SERVER_ERROR);
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            // Locale.ENGLISH keeps the formatting independent of the server's default locale.
            final String error = String.format(Locale.ENGLISH, MessageSummaryTemplateResource.INVALID_REQUEST, e.getMessage());
            throw new BadRequestException(error);
        }
    }

    @PUT
    @Path("{id}")
    @Operation(summary = "Update an existing Message Summary Template")
    @AuditEvent(type = "content_ui:summary_templates:update")
    @RequiresPermissions("summary_templates:edit")
    public MessageSummaryTemplate updateSummaryTemplate(@Parameter(name = "id") @PathParam("id") String id,
                                                        @Parameter(name = "template") MessageSummaryTemplateRequest request) {

        try {
            // Looked up first, so an unknown id yields a 404 before anything is built or saved.
            // The stored id, not the raw path value, is passed to createTemplate.
            final MessageSummaryTemplate current = dbService.get(id)
                                                            .orElseThrow(() -> new NotFoundException("Summary Template not found. " + id));

            final MessageSummaryTemplate dirty = createTemplate(request, current.id());
            return dbService.save(dirty);

        } catch (MongoException | IllegalStateException e) {
            LOG.error(e.getMessage(), e);
            // Only in this endpoint does IllegalStateException join the driver errors. It becomes
            // a 500 like any non-duplicate failure, while a duplicate key gives a 400.
            if (e instanceof MongoException me && MongoUtils.isDuplicateKeyError(me)) {
                throw new BadRequestException("template_id is not unique: " + request.templateId());
            } else {
                throw new ServerErrorException("Error saving summary template.", INTERNAL_SERVER_ERROR);
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            final String error = String.format(Locale.ENGLISH, MessageSummaryTemplateResource.INVALID_REQUEST, e.getMessage());
            throw new BadRequestException(error);
        }
    }

    @DELETE
    @Path("{id}")
    @Operation(summary = "Delete an existing Summary Template")
    @AuditEvent(type = "content_ui:summary_templates:delete")
    @RequiresPermissions("summary_templates:edit")
    public void deleteSummaryTemplate(@Parameter(name = "id") @PathParam("id") String id) {
        try {
            // Fetching first makes a missing id return a 404 and gives delete a loaded entity.
            final MessageSummaryTemplate template = dbService.get(id)
                                                             .orElseThrow(() -> new NotFoundException("Summary Template not found. " + id));

            dbService.delete(template);
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Error unexpected deleting Summary Template.", INTERNAL_SERVER_ERROR);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is mapped to a 400 here; it is logged before the
            // INVALID_REQUEST message is built.
            LOG.error(e.getMessage(), e);
            final String error = String.format(Locale.ENGLISH, MessageSummaryTemplateResource.INVALID_REQUEST, e.getMessage());
            throw new BadRequestException(error);
        }
    }

    /**
     * Copies the four request fields onto a new entity. mongoId is null for create and the stored
     * record's id for update.
     */
    private static MessageSummaryTemplate createTemplate(MessageSummaryTemplateRequest request, String mongoId) {
        return MessageSummaryTemplate.Builder
                .builder()
                .id(mongoId)
                .templateId(request.templateId())
                .summary(request.summary())
                .title(request.title())
                .description(request.description())
                .build();
    }

}
