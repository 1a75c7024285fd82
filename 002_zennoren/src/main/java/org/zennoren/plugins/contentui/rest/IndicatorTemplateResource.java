/*
 * Exposes REST endpoints under indicator_template to create, update, delete, list, fetch and map
 * indicator templates, and every call hands storage to the injected IndicatorTemplateDbService.
 * Create and update first run validateRequest, then build an entity through createEntity and pass
 * it to save. Update and delete load the existing record first, so a missing id becomes a 404
 * before anything is written. Database and argument errors are caught per endpoint and turned into
 * 500 or 400 responses. The NotFoundException raised inside the try blocks is not matched by those
 * catches and reaches the client as a 404. Access needs an authenticated user and a license, plus
 * a read or edit permission on the create, read, update and delete endpoints.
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

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.contentui.IndicatorTemplate;
import org.zennoren.plugins.contentui.IndicatorTemplateDbService;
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

@Tag(name = "IndicatorTemplate", description = "Manage Indicator Templates")
@Path("indicator_template")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@RequiresLicense(message = "Could not retrieve Anomaly Detection configuration. A valid Security license was not found.", subject = "/license/security")
public class IndicatorTemplateResource extends RestResource implements PluginRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(IndicatorTemplateResource.class);

    /**
     * Used by every endpoint for all reads and writes; the resource keeps no other state.
     */
    private final IndicatorTemplateDbService dbService;

    @Inject
    public IndicatorTemplateResource(IndicatorTemplateDbService dbService) {
        this.dbService = dbService;
    }

    @POST
    @Operation(summary = "Create a new Indicator Template")
    @AuditEvent(type = "content_ui:indicator_template:create")
    @RequiresPermissions("summary_templates:edit")
    public IndicatorTemplate create(@Parameter(name = "template") IndicatorTemplateRequest request) {
        // Runs before the try block, so its BadRequestException goes straight to the client as a
        // 400 and is not logged or rewritten by the catches below.
        validateRequest(request);
        try {
            // A null id marks a new record; update passes the stored id here instead.
            final IndicatorTemplate dirty = createEntity(request, null);
            return dbService.save(dirty);
        } catch (MongoException | IllegalStateException e) {
            LOG.error(e.getMessage(), e);
            // Only a duplicate-key write is treated as the caller's fault, giving a 400 with the
            // driver message appended; any other database error or IllegalStateException becomes a
            // generic 500.
            if (e instanceof MongoException me && MongoUtils.isDuplicateKeyError(me)) {
                throw new BadRequestException("Invalid request. " + e.getMessage());
            }
            throw new ServerErrorException("Error saving Indicator Template", INTERNAL_SERVER_ERROR);
        } catch (IllegalArgumentException | NullPointerException e) {
            LOG.error(e.getMessage(), e);
            throw new BadRequestException(e.getMessage());
        }
    }

    @PUT
    @Path("{id}")
    @Operation(summary = "Update an existing Indicator Template")
    @AuditEvent(type = "content_ui:indicator_template:update")
    @RequiresPermissions("summary_templates:edit")
    public IndicatorTemplate update(@Parameter(name = "template") IndicatorTemplateRequest request,
                                    @Parameter(name = "id") @PathParam("id") String id) {
        validateRequest(request);
        try {
            // Loads the current record first, so an unknown id yields a 404 before anything is
            // built or saved. The id used for saving comes from this record, not from the raw path
            // string.
            final IndicatorTemplate current = dbService.get(id).orElseThrow(() -> new NotFoundException("Indicator Template not found. " + id));
            final IndicatorTemplate dirty = createEntity(request, current.id());
            return dbService.save(dirty);
        } catch (MongoException | IllegalStateException e) {
            LOG.error(e.getMessage(), e);
            if (e instanceof MongoException me && MongoUtils.isDuplicateKeyError(me)) {
                throw new BadRequestException("Invalid request. " + e.getMessage());
            }
            throw new ServerErrorException("Error saving Indicator Template", INTERNAL_SERVER_ERROR);
        } catch (IllegalArgumentException | NullPointerException e) {
            LOG.error(e.getMessage(), e);
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Requires some color. The request must either report a color through hasColor or carry a
     * defaultIndicator that is not blank, and StringUtils.isBlank counts null, empty or
     * whitespace-only text as blank. For example, a request with no colors and defaultIndicator "
     * " is rejected with a 400.
     */
    private static void validateRequest(IndicatorTemplateRequest request) {
        if (!request.hasColor() && StringUtils.isBlank(request.defaultIndicator())) {
            throw new BadRequestException("At least one indicator field or a defaultIndicator color is required.");
        }
    }

    @DELETE
    @Path("{id}")
    @Operation(summary = "Delete an Indicator Template")
    @AuditEvent(type = "content_ui:indicator_template:delete")
    @RequiresPermissions("summary_templates:edit")
    public void delete(@Parameter(name = "id") @PathParam("id") String id) {

        // Fetching before deleting makes a missing id return a 404 and ensures delete always
        // receives a loaded entity.
        try {
            final IndicatorTemplate current = dbService.get(id).orElseThrow(() -> new NotFoundException("Indicator Template Not Found. " + id));
            dbService.delete(current);
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Error deleting Indicator Template", INTERNAL_SERVER_ERROR);
        } catch (IllegalArgumentException | NullPointerException e) {
            LOG.error(e.getMessage(), e);
            throw new BadRequestException(e.getMessage());
        }
    }

    @GET
    @Operation(summary = "Get all Indicator Templates")
    @RequiresPermissions("summary_templates:read")
    public PaginatedResponse<IndicatorTemplate> getAll(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                       @Parameter(name = "page_size") @QueryParam("page_size") @DefaultValue("50") int pageSize) {
        try {
            // page defaults to 1 and page_size to 50 when the query omits them. Both go to findAll
            // unchanged, together with "title" as its third argument, so findAll alone decides how
            // zero or negative values are handled.
            final PaginatedList<IndicatorTemplate> list = dbService.findAll(page, pageSize, "title");
            // Wraps the fetched page under the key entities in the paginated response.
            return PaginatedResponse.create("entities", list);
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Error reading database.", INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("{id}")
    @Operation(summary = "Get Indicator Template By ID")
    @RequiresPermissions("summary_templates:read")
    public IndicatorTemplate getById(@Parameter(name = "Id") @PathParam("id") String id) {

        try {
            // Argument or null errors from the lookup become a 400 naming the id, without logging.
            // Database errors are logged and become a 500.
            return dbService.get(id).orElseThrow(() -> new NotFoundException("Indicator Template not found. " + id));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new BadRequestException("Invalid Indicator Template ID. " + id);
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Error while trying to read database. ", INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("ui_mapping")
    @Operation(summary = "Get Indicator Template Mapping as required by the UI")
    public Map<String, IndicatorTemplateResponse> getIndicatorTemplateMapping() {
        // The stream is opened in try-with-resources, so it is closed whether collecting succeeds
        // or fails.
        try (final Stream<IndicatorTemplate> stream = dbService.streamAll()) {
            // Keys the map by template type and keeps only the first template seen for each type.
            // If two stored templates share type x, the one streamed first is kept and the second
            // is dropped, instead of toMap throwing IllegalStateException on the duplicate key.
            return stream.collect(Collectors.toMap(IndicatorTemplate::type, IndicatorTemplateResponse::of, (a, b) -> a));
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Error reading database", INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Copies every request field one to one onto a new entity. id is null for create and the
     * stored id for update, so the two endpoints differ only in that value.
     */
    private static IndicatorTemplate createEntity(IndicatorTemplateRequest request, String id) {
        return IndicatorTemplate.Builder.builder()
                                        .id(id)
                                        .title(request.title())
                                        .description(request.description())
                                        .type(request.type())
                                        .info(request.info())
                                        .primary(request.primary())
                                        .success(request.success())
                                        .warning(request.warning())
                                        .danger(request.danger())
                                        .defaultColor(request.defaultColor())
                                        .gray(request.gray())
                                        .indicator(request.indicator())
                                        .defaultIndicator(request.defaultIndicator())
                                        .build();
    }
}
