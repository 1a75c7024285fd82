/*
 * Exposes authenticated, license-gated REST endpoints under event_type_category that create,
 * update, delete, fetch and page through event type category records, plus a ui_mapping view that
 * groups them for the UI. Writes first pass the request's indicator and summary template
 * references through validate. They then build an entity with createEntity, using a null id for
 * create and the stored id for update, and hand it to the category db service's save.
 * Duplicate-key database errors become 400, other database errors become 500, and
 * IllegalArgumentException or NullPointerException become 400. The ui_mapping view joins each
 * category with its indicator template and summary text through the other two db services.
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

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.contentui.EventTypeCategory;
import org.zennoren.plugins.contentui.EventTypeCategoryDbService;
import org.zennoren.plugins.contentui.IndicatorTemplate;
import org.zennoren.plugins.contentui.IndicatorTemplateDbService;
import org.zennoren.plugins.contentui.MessageSummaryTemplateDbService;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.jooq.lambda.tuple.Tuple;
import org.jooq.lambda.tuple.Tuple2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The authentication and license checks on the class apply to every endpoint. Writes also need
 * summary_templates:edit and reads need summary_templates:read, while ui_mapping carries no
 * permission annotation of its own.
 */
@Tag(name = "EventTypeCategory", description = "Manage Event Type Categories")
@Path("event_type_category")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@RequiresLicense(message = "Could not retrieve Anomaly Detection configuration. A valid Security license was not found.", subject = "/license/security")
public class EventTypeCategoryResource extends RestResource implements PluginRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(EventTypeCategoryResource.class);
    private final IndicatorTemplateDbService indicatorDbService;
    private final MessageSummaryTemplateDbService summaryTemplateDbService;
    private final EventTypeCategoryDbService categoryDbService;

    @Inject
    public EventTypeCategoryResource(IndicatorTemplateDbService indicatorDbService,
                                     MessageSummaryTemplateDbService summaryTemplateDbService,
                                     EventTypeCategoryDbService categoryDbService) {
        this.indicatorDbService = indicatorDbService;
        this.summaryTemplateDbService = summaryTemplateDbService;
        this.categoryDbService = categoryDbService;
    }

    @POST
    @Operation(summary = "Create a new EventTypeCategory")
    @AuditEvent(type = "content_ui:event_type_category:create")
    @RequiresPermissions("summary_templates:edit")
    public EventTypeCategory create(@Parameter(name = "category") EventTypeCategoryRequest request) {
        try {

            // Validation runs before anything is saved, so a rejected template reference never
            // reaches save. If it throws IllegalArgumentException or NullPointerException, the
            // catch below turns that into a 400.
            validate(request);

            // A null id gives the db service an entity with no id, unlike update, which reuses the
            // stored record's id.
            EventTypeCategory entity = createEntity(request, null);
            return categoryDbService.save(entity);
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            // A duplicate-key error from the database maps to 400; any other database error maps
            // to 500.
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new BadRequestException("Duplicate EventTypeCategory record");
            } else {
                throw new ServerErrorException("Error saving record", Response.Status.INTERNAL_SERVER_ERROR);
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    @PUT
    @Path("{id}")
    @Operation(summary = "Update an existing EventTypeCategory")
    @AuditEvent(type = "content_ui:event_type_category:update")
    @RequiresPermissions("summary_templates:edit")
    public EventTypeCategory update(@Parameter(name = "category") EventTypeCategoryRequest request,
                                    @Parameter(name = "id") @PathParam("id") String id) {
        try {
            // Validation runs before the lookup, so a request with bad template references gets a
            // 400 even when the id does not exist.
            validate(request);

            // NotFoundException is not one of the caught types, so a missing record reaches the
            // client as a 404.
            var current = categoryDbService.get(id)
                    .orElseThrow(() -> new NotFoundException("EventTypeCategory record not found" + id));

            // create dirty object to save
            EventTypeCategory dirtyCat = createEntity(request, current.id());
            // The saved entity carries the stored record's id, and every other field is replaced
            // with the request's values; nothing from the current record is merged in.
            return categoryDbService.save(dirtyCat);
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new BadRequestException("Duplicate EventTypeCategory record");
            } else {
                throw new ServerErrorException("Error saving record", Response.Status.INTERNAL_SERVER_ERROR);
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    @DELETE
    @Path("{id}")
    @Operation(summary = "Delete an existing Event Type Category By ID")
    @AuditEvent(type = "content_ui:event_type_category:delete")
    @RequiresPermissions("summary_templates:edit")
    public void delete(@Parameter(name = "id") @PathParam("id") String id) {
        try {
            // The record is loaded first so that an unknown id yields a 404 before delete is ever
            // called.
            EventTypeCategory entity = categoryDbService.get(id)
                    .orElseThrow(() -> new NotFoundException("Event Type Category Not Found. " + id));
            categoryDbService.delete(entity);
        } catch (IllegalArgumentException e) { // for invalid mongoDB IDs
            throw new BadRequestException("Invalid Event Type Category ID. " + id);
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Error occurred while attempting to delete Event Type Category record", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("{id}")
    @Operation(summary = "Get Event Type Category By ID")
    @RequiresPermissions("summary_templates:read")
    public EventTypeCategory getById(@Parameter(name = "id") @PathParam("id") String id) {

        try {
            // Only IllegalArgumentException and NullPointerException are turned into a 400 here; a
            // MongoException is not caught in this method.
            return categoryDbService.get(id)
                    .orElseThrow(() -> new NotFoundException("Event Type Category not found. " + id));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new BadRequestException("Invalid Event Type Category ID. " + id);
        }
    }

    @GET
    @Operation(summary = "Get all Event Type Categories")
    @RequiresPermissions("summary_templates:read")
    public PaginatedResponse<EventTypeCategory> getAll(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                       @Parameter(name = "page_size") @QueryParam("page_size") @DefaultValue("50") int pageSize) {
        try {

            // Page and page size come straight from the query, defaulting to 1 and 50, and the
            // field name category is passed to findAll along with them.
            PaginatedList<EventTypeCategory> list = categoryDbService.findAll(page, pageSize, "category");

            // The page of records is returned under the entities key of the paginated response.
            return PaginatedResponse.create("entities", list);
        } catch (MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Error reading database.", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("ui_mapping")
    @Operation(summary = "Get a Mapping of Event Type Categories as required by the UI to produce the Message Summaries")
    public Map<String, Map<String, EventTypeResponse>> getEventTypeCategoryUiMap() {
        // Maps each category to a map of subCategory to EventTypeResponse. For example, records
        // (Auth, Login), (Auth, Logout) and (Net, Scan) give {Auth: {Login, Logout}, Net: {Scan}}.
        final Map<String, Map<String, EventTypeResponse>> response = new HashMap<>();
        try {

            final Map<String, List<EventTypeCategory>> byCategory;

            // try-with-resources closes the database stream once grouping is done. groupingBy
            // throws NullPointerException for a record whose category is null.
            try (final Stream<EventTypeCategory> eventTypeCategoryStream = categoryDbService.streamAll()) {
                byCategory = eventTypeCategoryStream.collect(Collectors.groupingBy(EventTypeCategory::category));
            }

            //for each group; create a new group with mapped value
            for (String key : byCategory.keySet()) {
                // toMap throws IllegalStateException if two records in one category share a
                // subCategory, and that exception is not caught here. Each record also costs one
                // lookup in each template service.
                final var subCats = byCategory.get(key)
                        .stream()
                        .map(this::mapEventTypeCategoryToResponse)
                        .collect(Collectors.toMap(Tuple2::v1, Tuple2::v2));

                response.put(key, subCats);
            }

        } catch (MongoException e) {
            // Any database error, whether from streaming or from the per-record template lookups,
            // yields an empty map instead of a 500 and drops any groups already built.
            LOG.error(e.getMessage(), e);
            return Collections.emptyMap();
        }
        return response;
    }

    /**
     * create a tuple of subCategory -> EventTypeResponse
     *
     * @param etc EventTypeCategory
     * @return Tuple2&lt;String, EventTypeResponse&gt;
     */
    private Tuple2<String, EventTypeResponse> mapEventTypeCategoryToResponse(EventTypeCategory etc) {

        // A category whose indicator template reference resolves to null gets a null
        // indicatorTemplate in the response rather than an error.
        final IndicatorTemplate indicator = indicatorDbService.getReferencedIndicatorTemplate(etc.indicatorTemplate());
        final IndicatorTemplateResponse indicatorResponse = indicator == null ? null : IndicatorTemplateResponse.of(indicator);
        final String defaultIndicator = etc.defaultIndicator();

        // The summary service is given the whole category record, not only its summaryTemplate
        // reference, and its result is passed through unchanged.
        final String summary = summaryTemplateDbService.getSummaryTemplate(etc);
        // The subCategory becomes the key under which this response sits inside its category's
        // map.
        return Tuple.tuple(etc.subCategory(), EventTypeResponse.create(summary, indicatorResponse, defaultIndicator));
    }

    /**
     * Checks the request's indicator and summary template references with the two db services.
     * Anything they throw propagates to the calling endpoint's catch blocks.
     */
    private void validate(EventTypeCategoryRequest request) {
        indicatorDbService.assertValidTemplateReference(request.indicatorTemplate());
        summaryTemplateDbService.assertValidSummaryTemplateReference(request.summaryTemplate());
    }

    /**
     * Copies every request field onto a new entity. The id is null for create and the stored
     * record's id for update, so one mapping serves both.
     */
    private static EventTypeCategory createEntity(EventTypeCategoryRequest request, String id) {
        return EventTypeCategory.Builder.builder()
                .id(id)
                .title(request.title())
                .description(request.description())
                .category(request.category())
                .subCategory(request.subCategory())
                .indicatorTemplate(request.indicatorTemplate())
                .defaultIndicator(request.defaultIndicator())
                .summaryTemplate(request.summaryTemplate())
                .build();
    }

}
