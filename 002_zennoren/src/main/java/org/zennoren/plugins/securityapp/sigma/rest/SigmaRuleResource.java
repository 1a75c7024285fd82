/*
 * Exposes the REST endpoints under /sigma/rules for creating, updating, enabling, disabling,
 * listing, fetching, deleting, validating, bulk-editing, importing, downloading and uploading
 * Sigma rules. Each handler first enforces a permission, either through a class-wide annotation or
 * through a checkPermission call per rule id, and then delegates the work to SigmaRuleService.
 * Create and update run the rule source through validation before anything is stored and answer
 * 400 with the validation body when errors come back. Create, update and delete also record recent
 * activity, and create and import can apply entity shares. The list endpoints hand findPaginated a
 * per-rule predicate, so read permission is checked rule by rule rather than once per request.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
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

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.common.rest.FilterOptionsRequest;
import org.zennoren.plugins.securityapp.mitre.service.EventSourceProductCache;
import org.zennoren.plugins.securityapp.sigma.SigmaGRNTypes;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleParsingException;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleSummary;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.views.startpage.recentActivities.RecentActivityService;
import org.zennoren.security.UserContext;
import org.zennoren.security.shares.CreateEntityRequest;
import org.zennoren.security.shares.EntitySharesService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.utils.SourcedMongoEntityUtils;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.RestTools;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.DateTimeZone;

/**
 * Every endpoint needs an authenticated user and a valid Security license; responses are JSON
 * except where a method overrides the media type, as download does.
 */
@Tag(name = "Sigma/Rules", description = "Manage Sigma Rules")
@Path("/sigma/rules")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class SigmaRuleResource extends RestResource implements PluginRestResource {
    /**
     * Every endpoint delegates its actual work (parsing, validation, storage, bulk operations,
     * files) to this service.
     */
    private final SigmaRuleService ruleService;
    /**
     * Used only by the "that can match" listing to drop rules that cannot match any ingested event
     * source product.
     */
    private final EventSourceProductCache eventSourceProductCache;
    /**
     * Written to on create, update and delete; enable, disable and the bulk endpoints do not
     * record recent activity.
     */
    private final RecentActivityService recentActivityService;
    /**
     * Applied directly on create and passed through to the service on import, so the service can
     * share the imported rules.
     */
    private final EntitySharesService entitySharesService;

    @Inject
    public SigmaRuleResource(SigmaRuleService ruleService,
                             EventSourceProductCache eventSourceProductCache,
                             RecentActivityService recentActivityService,
                             EntitySharesService entitySharesService) {
        this.ruleService = ruleService;
        this.eventSourceProductCache = eventSourceProductCache;
        this.recentActivityService = recentActivityService;
        this.entitySharesService = entitySharesService;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create a Sigma Rule")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", content = @Content(schema = @Schema(implementation = RuleRequestResponse.class))),
            @ApiResponse(responseCode = "400", description = "A Sigma rule already exists with id or name"),
            @ApiResponse(responseCode = "400", description = "The supplied sigma rule is invalid")})
    @RequiresPermissions(SigmaRulePermissions.SIGMA_RULES_CREATE)
    @AuditEvent(type = "sigma:rule:create")
    public Response create(@Parameter(name = "JSON Body") CreateEntityRequest<RuleRequestResponse> entityRequest,
                           @Context UserContext userContext) {
        // Validation runs before the service is asked to create anything. When the errors list is
        // non-empty, the response is a 400 that carries the full validation result rather than an
        // exception, so the client receives each message.
        final RuleRequestResponse ruleRequest = entityRequest.entity();
        final SigmaRuleValidationResponse validation = ruleService.validate(ruleRequest.ruleSource());
        if (!validation.errors().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(validation).build();
        }

        final RuleRequestResponse created;
        try {
            // The share is applied only after creation, because it needs the new rule's id. It is
            // applied only when the request carries a share request.
            created = ruleService.create(ruleRequest, userContext.getUser());
            entityRequest.shareRequest().ifPresent(shareRequest -> this.entitySharesService.updateEntityShares(SigmaGRNTypes.SIGMA_RULE,
                    created.id(),
                    shareRequest,
                    userContext.getUser()));
        } catch (SigmaRuleParsingException e) {
            // A parsing failure raised by the service after validation has passed is still
            // reported to the client as 400.
            throw new BadRequestException("The supplied sigma rule is invalid", e);
        }

        // Recorded outside the try block, so activity is logged only after both create and sharing
        // have returned normally.
        this.recentActivityService.create(created.id(), SigmaGRNTypes.SIGMA_RULE, userContext.getUser());

        return Response.ok().entity(created).build();
    }

    @POST
    @Path("filter_options")
    @Operation(summary = "Get all possible values for a list of fields")
    @NoAuditEvent("Not changing any data.")
    public SigmaRuleFilterOptionsSummary getFilterOptions(@Parameter(name = "JSON Body") FilterOptionsRequest request) {
        // Answers with the possible values for each field named in the request; the request
        // changes no data.
        return this.ruleService.filterOptions(request.fields());
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    @Operation(summary = "Update a Sigma Rule")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", content = @Content(schema = @Schema(implementation = RuleRequestResponse.class))),
            @ApiResponse(responseCode = "400", description = "A Sigma rule already exists with id or name"),
            @ApiResponse(responseCode = "400", description = "The supplied sigma rule is invalid"),
            @ApiResponse(responseCode = "404", description = "Could not find Sigma rule")})
    @AuditEvent(type = "sigma:rule:update")
    public Response update(@Parameter(name = "id", required = true) @PathParam("id") String id,
                           @Parameter(name = "JSON Body") RuleRequestResponse ruleRequest,
                           @Context UserContext userContext) {
        // The edit permission for this specific rule id is checked before validation, so a caller
        // without access gets no validation feedback about the rule.
        checkPermission(SigmaRulePermissions.SIGMA_RULES_EDIT, id);

        // Uses the same validation gate as create: errors produce a 400 carrying the validation
        // body.
        final SigmaRuleValidationResponse validation = ruleService.validate(ruleRequest.ruleSource());
        if (!validation.errors().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(validation).build();
        }

        final RuleRequestResponse updated;
        try {
            // Unlike create, update applies no shares.
            updated = ruleService.update(id, ruleRequest, userContext.getUser());
        } catch (SigmaRuleParsingException e) {
            throw new BadRequestException("The supplied sigma rule is invalid", e);
        }

        // Activity is keyed by the id returned from the service rather than the path id.
        this.recentActivityService.update(updated.id(), SigmaGRNTypes.SIGMA_RULE, userContext.getUser());

        return Response.ok().entity(updated).build();
    }

    @PUT
    @Path("/{id}/enable")
    @Operation(summary = "Enables a sigma rule")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Could not find Sigma rule")
    })
    @AuditEvent(type = "sigma:rule:enable")
    public SigmaRuleDto enable(@Parameter(name = "id", required = true) @PathParam("id") String id,
                               @Context UserContext userContext) {
        checkPermission(SigmaRulePermissions.SIGMA_RULES_EDIT, id);
        // Enable passes the current user to the service, while disable below does not.
        return ruleService.enable(id, userContext.getUser());
    }

    @PUT
    @Path("/{id}/disable")
    @Operation(summary = "Disables a sigma rule")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Could not find Sigma rule")
    })
    @AuditEvent(type = "sigma:rule:disable")
    public SigmaRuleDto disable(@Parameter(name = "id", required = true) @PathParam("id") String id) {
        checkPermission(SigmaRulePermissions.SIGMA_RULES_EDIT, id);
        // Only the rule id reaches the service; no user is passed.
        return ruleService.disable(id);
    }

    @GET
    @Operation(summary = "Get paginated Sigma Rules")
    public PaginatedResponse<SigmaRuleSummary> list(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                    @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                    @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                    @Parameter(name = "filters") @QueryParam("filters") @DefaultValue("") String filters,
                                                    @Parameter(name = "user_timezone") @QueryParam("user_timezone") @DefaultValue("UTC") String timeZone,
                                                    @Parameter(name = "sort",
                                                            description = "The field to sort the result on",
                                                            required = true,
                                                            schema = @Schema(allowableValues = {"parsed_rule.title", "parsed_rule.level",
                                                                    "parsed_rule.status", "last_run", "updated_at", "enabled"})
                                                    )
                                                    @DefaultValue("parsed_rule.title") @QueryParam("sort") String sort,
                                                    @Parameter(name = "direction",
                                                            description = "The sort direction",
                                                            schema = @Schema(allowableValues = {"asc", "desc"})
                                                    )
                                                    @DefaultValue("asc") @QueryParam("direction") SortOrder order) {
        // Starts with a read check on each rule's id, applied as findPaginated evaluates each
        // rule.
        Predicate<SigmaRuleDto> predicate = rule -> isPermitted(SigmaRulePermissions.SIGMA_RULES_READ, rule.id());

        // Hands the raw filters string together with the read check to SourcedMongoEntityUtils. It
        // returns the predicate to apply and the filter terms to add to the text query.
        final SourcedMongoEntityUtils.FilterPredicate<SigmaRuleDto> filterPredicate =
                SourcedMongoEntityUtils.handleScopedEntitySourceFilter(filters, predicate);

        predicate = filterPredicate.predicate();
        // Appends the returned filter terms to the free-text query with spaces. For example, query
        // "foo" with filter terms level:high and status:test becomes "foo level:high status:test".
        // An empty query simply leaves a leading space.
        String combinedQuery = query + " " + String.join(" ", filterPredicate.filters());

        // The time zone string goes through Joda's DateTimeZone.forID, which throws on an unknown
        // id; when the parameter is absent it defaults to UTC.
        return ruleService.findPaginated(combinedQuery, DateTimeZone.forID(timeZone), page, perPage, order, sort, predicate);
    }

    @GET
    @Path("/that_can_match")
    @Operation(summary = "Get paginated Sigma Rules that can match the event_product_source message field in ingested messages")
    public PaginatedResponse<SigmaRuleSummary> listRulesThatCanMatchIngestedMessages(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                                                     @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                                                     @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                                                     @Parameter(name = "filters") @QueryParam("filters") @DefaultValue("") String filters,
                                                                                     @Parameter(name = "user_timezone") @QueryParam("user_timezone") @DefaultValue("UTC") String timeZone,
                                                                                     @Parameter(name = "sort",
                                                                                             description = "The field to sort the result on",
                                                                                             required = true,
                                                                                             schema = @Schema(allowableValues = {"parsed_rule.title", "parsed_rule.level",
                                                                                                     "parsed_rule.status", "last_run", "updated_at", "enabled"})
                                                                                     )
                                                                                     @DefaultValue("parsed_rule.title") @QueryParam("sort") String sort,
                                                                                     @Parameter(name = "direction",
                                                                                             description = "The sort direction",
                                                                                             schema = @Schema(allowableValues = {"asc", "desc"})
                                                                                     )
                                                                                     @DefaultValue("asc") @QueryParam("direction") SortOrder order) {
        // Here the filters string skips the scoped source handling and has each ";" replaced by a
        // space. For example, "level:high;status:test" with query "foo" gives "foo level:high
        // status:test".
        String combinedQuery = query + " " + filters.replace(";", " ");
        return ruleService.findPaginated(combinedQuery, DateTimeZone.forID(timeZone), page, perPage, order, sort,
                rule -> isPermitted(SigmaRulePermissions.SIGMA_RULES_READ, rule.id()) && eventSourceProductCache.canMatch(rule));
    }

    @GET
    @Path("/{id}")
    @Operation(summary = "Get a Sigma Rule")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns the rule", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Could not find Sigma rule")})
    public SigmaRuleSummary get(@Parameter(name = "id", required = true) @PathParam("id") String id) {
        // Read permission is checked against this rule id before the lookup.
        checkPermission(SigmaRulePermissions.SIGMA_RULES_READ, id);
        return ruleService.getRule(id);
    }

    @DELETE
    @Path("/{id}")
    @Operation(summary = "Delete a Sigma Rule")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "Could not find Sigma rule")})
    @AuditEvent(type = "sigma:rule:delete")
    public Response delete(@Parameter(name = "id", required = true) @PathParam("id") String id,
                           @Context UserContext userContext)
            throws NotFoundException {
        // Needs the delete permission for this specific rule.
        checkPermission(SigmaRulePermissions.SIGMA_RULES_DELETE, id);
        // The rule is looked up before deletion because recording the activity needs its title. If
        // no rule exists, no activity is recorded and delete is still called.
        this.ruleService.getAsOptional(id).ifPresent(d -> this.recentActivityService.delete(d.id(), SigmaGRNTypes.SIGMA_RULE, d.title(), userContext.getUser()));
        ruleService.delete(id);
        return Response.ok().build();
    }

    @POST
    @Path("/validate")
    @Operation(summary = "Validate a Sigma Rule")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns validation result", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "400", description = "The supplied sigma rule is invalid")})
    @NoAuditEvent("Only used to validate rules")
    public SigmaRuleValidationResponse validate(@Parameter(name = "JSON Body") String ruleSource) {
        // The validation result is always returned as the response body; create and update use
        // this same call to decide on a 400.
        return ruleService.validate(ruleSource);
    }

    @POST
    @Path("/validate_zip")
    @Operation(summary = "Validate a zip file containing Sigma rules")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns validation result", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "400", description = "The supplied sigma rule is invalid")})
    @RequiresPermissions(SigmaRulePermissions.SIGMA_RULES_CREATE)
    @AuditEvent(type = "sigma:rule:create")
    public SigmaRuleZipValidationResponse validateZip(
            @Parameter(
                    name = "file",
                    schema = @Schema(type = "string", format = "binary")
            )
            @FormDataParam("file") FormDataBodyPart file) {
        // Guarded by the create permission rather than a separate validation permission.
        return ruleService.validateZip(file);
    }

    @PUT
    @Path("/bulk/enable")
    @Operation(summary = "Bulk enable Sigma Rules")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "Could not find Sigma rule")})
    @AuditEvent(type = "sigma:rule:enableBulk")
    public Response enableBulk(@Parameter(name = "JSON Body") BulkRuleRequest bulkRequest,
                               @Context UserContext userContext) {
        // Every id is checked before the service runs, so a single id the user may not edit fails
        // the whole request before any rule is touched.
        bulkRequest.ids().forEach(id -> checkPermission(SigmaRulePermissions.SIGMA_RULES_EDIT, id));
        // The service reports failures as a list of messages. A non-empty list becomes a 400 whose
        // body reuses the validation response shape, with the second argument set to false.
        final List<String> errors = ruleService.performBulkAction(SigmaRuleService.BulkAction.ENABLE, bulkRequest.ids(), userContext.getUser());
        if (!errors.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(SigmaRuleValidationResponse.create(errors, false)).build();
        }

        return Response.ok().build();
    }

    @PUT
    @Path("/bulk/disable")
    @Operation(summary = "Bulk disable Sigma Rules")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "Could not find Sigma rule")})
    @AuditEvent(type = "sigma:rule:disableBulk")
    public Response disableBulk(@Parameter(name = "JSON Body") BulkRuleRequest bulkRequest) {
        bulkRequest.ids().forEach(id -> checkPermission(SigmaRulePermissions.SIGMA_RULES_EDIT, id));
        // Unlike bulk enable, no user is passed to the service (null).
        final List<String> errors = ruleService.performBulkAction(SigmaRuleService.BulkAction.DISABLE, bulkRequest.ids(), null);
        if (!errors.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(SigmaRuleValidationResponse.create(errors, false)).build();
        }

        return Response.ok().build();
    }

    @PUT
    @Path("/bulk/delete")
    @Operation(summary = "Bulk delete Sigma Rules")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "Could not find Sigma rule")})
    @AuditEvent(type = "sigma:rule:deleteBulk")
    public Response deleteBulk(@Parameter(name = "JSON Body") BulkRuleRequest bulkRequest)
            throws NotFoundException {
        // Every id needs the delete permission, and all ids are checked before the service runs.
        bulkRequest.ids().forEach(id -> checkPermission(SigmaRulePermissions.SIGMA_RULES_DELETE, id));
        final List<String> errors = ruleService.performBulkAction(SigmaRuleService.BulkAction.DELETE, bulkRequest.ids(), null);
        if (!errors.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(SigmaRuleValidationResponse.create(errors, false)).build();
        }

        return Response.ok().build();
    }

    @PUT
    @Path("/bulk/add_notifications")
    @Operation(summary = "Bulk add notifications to Sigma Rules")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", content = @Content(schema = @Schema(implementation = BulkConfigUpdateResponse.class))),
            @ApiResponse(responseCode = "404", description = "Could not find Sigma rule")})
    @AuditEvent(type = "sigma:rule:addNotificationsBulk")
    public Response bulkConfigurationUpdate(@Parameter(name = "JSON Body") BulkConfigUpdateRequest bulkRequest,
                                                                            @Context UserContext userContext)
            throws NotFoundException {
        // Every id needs the edit permission before the configuration update is attempted.
        bulkRequest.ids().forEach(id -> checkPermission(SigmaRulePermissions.SIGMA_RULES_EDIT, id));
        final BulkConfigUpdateResponse response = ruleService.performBulkConfigUpdate(bulkRequest, userContext.getUser());
        if (!response.errors().isEmpty()) {
            // Only the error messages are returned on failure; on success the whole service
            // response becomes the 200 body.
            return Response.status(Response.Status.BAD_REQUEST).entity(SigmaRuleValidationResponse.create(response.errors(), false)).build();
        }

        return Response.ok().entity(response).build();
    }

    @POST
    @Path("/import")
    @Operation(summary = "Import Sigma rules from Github")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", content = @Content(schema = @Schema(implementation = RuleImportResponse.class))),
            @ApiResponse(responseCode = "400", description = "The supplied sigma rule is invalid")})
    @RequiresPermissions(SigmaRulePermissions.SIGMA_RULES_IMPORT)
    @AuditEvent(type = "sigma:rule:import")
    public Response importRules(@Parameter(name = "JSON Body") CreateEntityRequest<RuleImportRequest> createEntityRequest,
                                @Context UserContext userContext) {
        final RuleImportRequest ruleImportRequest = createEntityRequest.entity();
        // CollectionUtils.isEmpty treats both a null and an empty rules list as empty. Either case
        // is rejected with 400 and an error body, without calling the service.
        if (CollectionUtils.isEmpty(ruleImportRequest.rules())) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(RuleImportResponse.builder().errors(List.of("At least one rule key is required.")).build()).build();
        }

        final RuleImportResponse response =
                ruleService.importRules(entitySharesService, createEntityRequest.shareRequest(), ruleImportRequest, userContext.getUser());
        return Response.ok().entity(response).build();
    }

    @GET
    @Path("/download")
    @Operation(summary = "Downloads the requested rules")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success",
                    content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM, schema = @Schema(type = "string", format = "binary"))),
            @ApiResponse(responseCode = "404", description = "Rules not found")
    })
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @AuditEvent(type = "sigma:rule:download")
    public Response download(@Parameter(name = "ruleIds", description = "The sigma rule ids.", required = true)
                             @QueryParam("ruleIds") Set<String> ruleIds) {
        // Every requested id needs read permission, and all are checked before the file is built.
        ruleIds.forEach(id -> checkPermission(SigmaRulePermissions.SIGMA_RULES_READ, id));
        final MediaType mediaType = MediaType.valueOf(MediaType.APPLICATION_OCTET_STREAM);
        SigmaRuleService.FileResponse fileResponse = ruleService.downloadRules(ruleIds);
        // A null result from the service means no file, and the endpoint answers 404.
        if (fileResponse == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Builds the file response from the service's file name and output, typed as octet-stream
        // to match the method's @Produces.
        return RestTools.respondWithFile(fileResponse.fileName(), fileResponse.output()).type(mediaType).build();
    }

    @POST
    @Path("/upload")
    @Operation(summary = "Upload sigma rules")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @RequiresPermissions(SigmaRulePermissions.SIGMA_RULES_UPLOAD)
    @AuditEvent(type = "sigma:rule:upload")
    public Response upload(@FormDataParam("body") Map<String, RuleUploadConfiguration> fileConfigMap,
                           @Parameter(name = "files", array = @ArraySchema(schema = @Schema(type = "string", format = "binary")))
                           @FormDataParam("files") List<FormDataBodyPart> files, @Context UserContext userContext) {
        // The "body" form part maps each upload to its configuration. Without it the request is
        // rejected with 400 before the files are read.
        if (fileConfigMap == null) {
            throw new BadRequestException("A [body] form element containing the file upload configuration was not provided.");
        }

        // Both the configuration map and the file parts go to the service, which returns the
        // import result as the 200 body.
        final RuleImportResponse response = ruleService.upload(fileConfigMap, files, userContext.getUser());
        return Response.ok().entity(response).build();
    }
}
