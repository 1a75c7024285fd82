/*
 * Serves the REST endpoints for input profiles and for the forwarder inputs that belong to them,
 * passing each request to the profile, input or overview service. Access is checked in two layers:
 * some methods carry a class-level Shiro annotation, and checkPermission or isPermitted calls
 * check rights on the specific profile or input id. Listing endpoints give the services a
 * predicate built from isPermitted, so entries the caller may not read are left out instead of
 * failing the call. Endpoints that return ForwarderInputDto values either hand maskPasswords to
 * the service or apply it directly.
 */
package org.zennoren.plugins.forwarder.rest.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.bson.conversions.Bson;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputProfileDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderInputProfileRequest;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderInputRequest;
import org.zennoren.plugins.forwarder.rest.requests.GetInputProfilesByIdsRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderInputProfileRequest;
import org.zennoren.plugins.forwarder.rest.responses.ForwarderInputOverviewDto;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputOverviewService;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputProfileService;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputService;
import org.zennoren.plugins.forwarder.rest.service.impl.ForwarderInputMasking;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.rest.resources.system.inputs.AbstractInputsResource;
import org.graylog2.search.SearchQueryField;
import org.graylog2.shared.inputs.MessageInputFactory;
import org.graylog2.shared.rest.PublicCloudAPI;

@PublicCloudAPI
@Tag(name = "Cloud/Forwarder/ForwarderInputProfiles", description = "Manage Forwarder Input Profiles")
@Path("/forwarder/profiles")
@RequiresAuthentication
@Produces("application/json")
@Consumes("application/json")
public class ForwarderInputProfilesResource extends AbstractInputsResource implements PluginRestResource {

    /**
     * Describes the fields of a forwarder input for querying and for the client. id, title and
     * type can be searched by free text, and input_profile_id can only be used as a filter.
     * created_at is the only field marked sortable and is typed as a date, and id is hidden from
     * display. The same list feeds the DbQueryCreator and is sent back in listAllInputs responses.
     */
    private static final List<EntityAttribute> ATTRIBUTES = List.of(
            EntityAttribute.builder().id("id").title("id").type(SearchQueryField.Type.OBJECT_ID).hidden(true)
                    .searchable(true).build(),
            EntityAttribute.builder().id("title").title("Title").searchable(true).build(),
            EntityAttribute.builder().id("type").title("Type").searchable(true).build(),
            EntityAttribute.builder().id("input_profile_id").title("Input Profile").filterable(true).build(),
            EntityAttribute.builder().id("created_at").title("Created").type(SearchQueryField.Type.DATE)
                    .sortable(true).build());
    /**
     * Default sort reported to the client with listAllInputs responses: title, ascending.
     */
    private static final EntityDefaults DEFAULTS = EntityDefaults.builder()
            .sort(Sorting.create("title", Sorting.Direction.ASC)).build();
    /**
     * Default sort reported with the overview listing; it has the same value as DEFAULTS, but
     * changing one does not change the other.
     */
    private static final EntityDefaults OVERVIEW_DEFAULTS = EntityDefaults.builder()
            .sort(Sorting.create("title", Sorting.Direction.ASC)).build();

    private final ForwarderInputProfileService forwarderInputProfileService;
    private final ForwarderInputService forwarderInputService;
    private final MessageInputFactory messageInputFactory;
    private final ForwarderInputMasking forwarderInputMasking;
    private final ForwarderInputOverviewService forwarderInputOverviewService;
    private final DbQueryCreator dbQueryCreator;

    @Inject
    public ForwarderInputProfilesResource(ForwarderInputProfileService forwarderInputProfileService,
                                          ForwarderInputService forwarderInputService,
                                          MessageInputFactory messageInputFactory,
                                          ForwarderInputMasking forwarderInputMasking,
                                          ForwarderInputOverviewService forwarderInputOverviewService) {
        // The base class receives the input types the factory knows about; Java requires this call
        // before any field is assigned.
        super(messageInputFactory.getAvailableInputs());
        this.forwarderInputProfileService = forwarderInputProfileService;
        this.forwarderInputService = forwarderInputService;
        this.messageInputFactory = messageInputFactory;
        this.forwarderInputMasking = forwarderInputMasking;
        this.forwarderInputOverviewService = forwarderInputOverviewService;
        // Built once, because ATTRIBUTES never change. It turns the query text and filters of
        // listAllInputs into a Bson filter.
        this.dbQueryCreator = new DbQueryCreator("title", ATTRIBUTES);
    }

    @POST
    @Operation(summary = "Create a Forwarder Input")
    @RequiresPermissions("inputprofiles:create")
    @AuditEvent(type = "forwarder:input_profile:create")
    public Response create(@Parameter(name = "JSON Body") final CreateForwarderInputProfileRequest request) {
        // Creation needs only the inputprofiles:create right from the annotation, since no profile
        // id exists yet. The profile returned by the service is sent back as the body.
        final ForwarderInputProfileDto createdDto = this.forwarderInputProfileService.create(request);
        return Response.ok().entity(createdDto).build();
    }

    @PUT
    @Path("/{inputProfileId}")
    @Operation(summary = "Update a Forwarder Input")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Returns updated profile",
                content = @Content(schema = @Schema(implementation = ForwarderInputProfileDto.class))),
            @ApiResponse(responseCode = "404", description = Constants.INPUT_PROFILE_NOT_FOUND)
    })
    @AuditEvent(type = "forwarder:input_profile:update")
    public Response update(@Parameter(name = "inputProfileId", required = true) @PathParam("inputProfileId") String inputProfileId,
                           @Parameter(name = "JSON Body") final UpdateForwarderInputProfileRequest request) {
        // The edit right is checked for this one profile id before the service is called, so a
        // caller without it changes nothing. An unknown id is left to the service, which the
        // documented 404 describes.
        checkPermission("inputprofiles:edit", inputProfileId);

        final ForwarderInputProfileDto updatedDto = this.forwarderInputProfileService.update(inputProfileId, request);
        return Response.ok().entity(updatedDto).build();
    }

    @GET
    @Operation(summary = "Get all Forwarder Inputs")
    public PaginatedResponse<ForwarderInputProfileDto> list(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                            @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                            @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query) {
        // No class-level permission guards this listing. Instead, each profile is kept only if the
        // caller may read that profile's id. page and per_page default to 1 and 15 and are passed
        // on unchanged together with the query text.
        return this.forwarderInputProfileService.findPaginated(query, page, perPage,
                inputProfileDto -> isPermitted("inputprofiles:read", inputProfileDto.id()));
    }

    @POST
    @Path("/byIds")
    @Operation(summary = "Get Input Profiles by IDs")
    @NoAuditEvent("No data is changed.")
    public List<ForwarderInputProfileDto> getByIds(@Parameter(name = "input_profile_ids", required = true) @NotNull GetInputProfilesByIdsRequest request) {
        // Every requested id is checked before any profile is fetched, so one unreadable id
        // rejects the whole call instead of being dropped from the result. An empty id list runs
        // no checks and passes an empty list to the service.
        request.inputProfileIds().forEach(inputProfileId -> checkPermission("inputprofiles:read", inputProfileId));
        return this.forwarderInputProfileService.getByIds(request.inputProfileIds());
    }

    @GET
    @Path("/{inputProfileId}")
    @Operation(summary = "Get a specific Input Profile")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Returns the profile", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = Constants.INPUT_PROFILE_NOT_FOUND)
    })
    public ForwarderInputProfileDto get(@Parameter(name = "inputProfileId", required = true)
                                        @PathParam("inputProfileId") String inputProfileId) {
        // Only the read right on this profile id is needed. A missing profile is reported by the
        // service, as the documented 404 describes.
        checkPermission("inputprofiles:read", inputProfileId);
        return this.forwarderInputProfileService.get(inputProfileId);
    }

    @DELETE
    @Path("/{inputProfileId}")
    @Operation(summary = "Delete an Input Profile")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "400", description = Constants.INPUT_PROFILE_IN_USE),
            @ApiResponse(responseCode = "404", description = Constants.INPUT_PROFILE_NOT_FOUND)
    })
    @AuditEvent(type = "forwarder:input_profile:delete")
    public Response delete(@Parameter(name = "inputProfileId", required = true)
                           @PathParam("inputProfileId") String inputProfileId) {
        // The delete right is checked before the service runs. Whether a profile still used by a
        // forwarder may be removed is decided by the service, which the documented 400 describes.
        checkPermission("inputprofiles:delete", inputProfileId);
        this.forwarderInputProfileService.delete(inputProfileId);
        return Response.ok().build();
    }

    @GET
    @Path("/inputs")
    @Operation(summary = "Get all Forwarder Inputs across all profiles")
    @RequiresPermissions("forwarderinputs:read")
    public PageListResponse<ForwarderInputDto> listAllInputs(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                             @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                             @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                             @Parameter(name = "filters") @QueryParam("filters") List<String> filters,
                                                             @QueryParam("sort") @DefaultValue("title") String sort,
                                                             @QueryParam("order") @DefaultValue("asc") String order) {
        // order is parsed here, while sort is passed on as raw text. Both are sent back unchanged
        // in the response.
        final SortOrder sortOrder = SortOrder.fromString(order);
        // Combines the filters and the free-text query into one Bson filter using ATTRIBUTES, so
        // only the fields declared there take part in searching and filtering.
        final Bson dbQuery = this.dbQueryCreator.createDbQuery(filters, query);
        // Inputs of every profile are searched. The service gets a predicate requiring read rights
        // on each input's id, and maskPasswords as the step that maps each input.
        final PaginatedList<ForwarderInputDto> result = this.forwarderInputService.findPaginatedAll(dbQuery, sort, sortOrder, page, perPage,
                inputDto -> isPermitted("forwarderinputs:read", inputDto.id()),
                this::maskPasswords);
        // The response carries the page of inputs along with the query, sort, order, attribute
        // list and default sort.
        return PageListResponse.create(query, result, sort, order, ATTRIBUTES, DEFAULTS);
    }

    @GET
    @Path("/inputs/overview")
    @Operation(summary = "Get all Forwarder Inputs expanded by forwarder")
    @RequiresPermissions("forwarderinputs:read")
    public PageListResponse<ForwarderInputOverviewDto> listInputsOverview(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                                          @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                                          @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                                          @Parameter(name = "filters") @QueryParam("filters") List<String> filters,
                                                                          @Parameter(name = "sort") @QueryParam("sort") @DefaultValue("title") String sort,
                                                                          @Parameter(name = "order") @QueryParam("order") @DefaultValue("asc") String order) {
        // The overview service gets the raw query and filters and handles them and the paging
        // itself. This method only parses order and supplies a predicate requiring read rights on
        // each row's id. No masking function is passed here.
        final PaginatedList<ForwarderInputOverviewDto> result = this.forwarderInputOverviewService.getPaginatedOverview(
                query, filters, page, perPage, sort, SortOrder.fromString(order), dto -> isPermitted("forwarderinputs:read", dto.id()));
        // The attributes come from the overview service rather than ATTRIBUTES. The defaults sort
        // by title, ascending.
        return PageListResponse.create(query, result, sort, order, this.forwarderInputOverviewService.getOverviewAttributes(), OVERVIEW_DEFAULTS);
    }

    @POST
    @Path("/{inputProfileId}/inputs")
    @Operation(summary = "Create a Forwarder Input")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Returns created input",
                    content = @Content(schema = @Schema(implementation = ForwarderInputDto.class))),
            @ApiResponse(responseCode = "404", description = Constants.INPUT_PROFILE_NOT_FOUND)
    })
    @RequiresPermissions("forwarderinputs:create")
    @AuditEvent(type = "forwarder:forwarder_input:create")
    public Response create(@Parameter(name = "inputProfileId", required = true) @PathParam("inputProfileId") String inputProfileId,
                           @Parameter(name = "JSON Body") final CreateForwarderInputRequest request) {
        // Two rights are needed: forwarderinputs:create from the annotation, and edit on the
        // profile named in the path, checked here before the input is created under it.
        checkPermission("inputprofiles:edit", inputProfileId);

        final ForwarderInputDto createdDto = this.forwarderInputService.create(inputProfileId, request);
        return Response.ok().entity(createdDto).build();
    }

    @PUT
    @Path("/{inputProfileId}/inputs/{forwarderInputId}")
    @Operation(summary = "Update a Forwarder Input")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Returns updated input",
                    content = @Content(schema = @Schema(implementation = ForwarderInputDto.class))),
            @ApiResponse(responseCode = "404", description = Constants.INPUT_PROFILE_NOT_FOUND),
            @ApiResponse(responseCode = "404", description = Constants.FORWARDER_INPUT_NOT_FOUND)
    })
    @AuditEvent(type = "forwarder:forwarder_input:update")
    public Response update(@Parameter(name = "inputProfileId", required = true) @PathParam("inputProfileId") String inputProfileId,
                           @Parameter(name = "forwarderInputId", required = true) @PathParam("forwarderInputId") String forwarderInputId,
                           @Parameter(name = "JSON Body") final CreateForwarderInputRequest request) {
        // No permission annotation guards this method, so both checks run here: edit on the input
        // first, then edit on its profile. The service call comes only after both pass.
        checkPermission("forwarderinputs:edit", forwarderInputId);
        checkPermission("inputprofiles:edit", inputProfileId);

        final ForwarderInputDto updatedDto = this.forwarderInputService.update(inputProfileId, forwarderInputId, request);
        return Response.ok().entity(updatedDto).build();
    }

    @GET
    @Path("/{inputProfileId}/inputs")
    @Operation(summary = "Get all Forwarder Inputs")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Returns inputs list", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = Constants.INPUT_PROFILE_NOT_FOUND)
    })
    public PaginatedResponse<ForwarderInputDto> list(@Parameter(name = "inputProfileId", required = true)
                                                     @PathParam("inputProfileId") String inputProfileId,
                                                     @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                     @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                     @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query) {
        // Each input of this profile is kept only if the caller may read both the profile named in
        // the input's inputProfileId and the input itself. This per-row predicate is the only
        // permission gate, since the path id is not checked first. Kept inputs are mapped through
        // maskPasswords.
        return this.forwarderInputService.findPaginatedForInputProfile(inputProfileId, query, page, perPage,
                inputDto -> isPermitted("inputprofiles:read", inputDto.inputProfileId()) && isPermitted("forwarderinputs:read", inputDto.id()),
                this::maskPasswords);
    }

    @GET
    @Path("/{inputProfileId}/inputs/{forwarderInputId}")
    @Operation(summary = "Get a specific Forwarder Input")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Returns the input", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = Constants.INPUT_PROFILE_NOT_FOUND),
            @ApiResponse(responseCode = "404", description = Constants.FORWARDER_INPUT_NOT_FOUND)
    })
    public ForwarderInputDto getInput(@Parameter(name = "inputProfileId", required = true)
                                      @PathParam("inputProfileId") String inputProfileId,
                                      @Parameter(name = "forwarderInputId", required = true)
                                      @PathParam("forwarderInputId") String forwarderInputId) {
        // Only the input's read right is checked, not the profile's. The service looks the input
        // up by both ids, and its result is masked before it is returned.
        checkPermission("forwarderinputs:read", forwarderInputId);
        return maskPasswords(this.forwarderInputService.get(inputProfileId, forwarderInputId));
    }

    @DELETE
    @Path("/{inputProfileId}/inputs/{forwarderInputId}")
    @Operation(summary = "Delete a Forwarder Input")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = Constants.INPUT_PROFILE_NOT_FOUND),
            @ApiResponse(responseCode = "404", description = Constants.FORWARDER_INPUT_NOT_FOUND)
    })
    @AuditEvent(type = "forwarder:forwarder_input:delete")
    public Response deleteInput(@Parameter(name = "inputProfileId", required = true)
                                @PathParam("inputProfileId") String inputProfileId,
                                @Parameter(name = "forwarderInputId", required = true)
                                @PathParam("forwarderInputId") String forwarderInputId) {
        // Edit on the profile is checked before delete on the input. The service removes the input
        // only after both checks pass.
        checkPermission("inputprofiles:edit", inputProfileId);
        checkPermission("forwarderinputs:delete", forwarderInputId);
        this.forwarderInputService.delete(inputProfileId, forwarderInputId);
        return Response.ok().build();
    }

    @POST
    @Path("/{inputProfileId}/inputs/createSampleInput")
    @Operation(summary = "Create a sample Random HTTP input.")
    @Consumes(MediaType.WILDCARD)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Returns created sample input",
                    content = @Content(schema = @Schema(implementation = ForwarderInputDto.class))),
            @ApiResponse(responseCode = "404", description = Constants.INPUT_PROFILE_NOT_FOUND)
    })
    @RequiresPermissions("forwarderinputs:create")
    @AuditEvent(type = "forwarder:forwarder_input:create")
    public Response createSampleInput(@Parameter(name = "inputProfileId", required = true) @PathParam("inputProfileId") String inputProfileId) {
        checkPermission("inputprofiles:edit", inputProfileId);
        // A HashMap is used because override_source must map to null, and Map.of throws on null
        // values.
        final HashMap<String, Object> configuration = new HashMap<>();
        configuration.put("sleep", 250);
        configuration.put("override_source", null);
        configuration.put("source", "example.org");
        configuration.put("sleep_deviation", 30);
        configuration.put("throttling_allowed", false);
        // Builds the same request a client would send to the create endpoint, naming the input
        // type by its fully qualified class name. The service then stores it under the profile
        // like any other new input.
        final CreateForwarderInputRequest input = CreateForwarderInputRequest.builder().title("Random HTTP").configuration(configuration).type("org.graylog2.inputs.random.FakeHttpMessageInput").build();

        return Response.ok().entity(this.forwarderInputService.create(inputProfileId, input)).build();
    }

    /**
     * Wraps the masking call so it can be passed to the services as a method reference.
     * isPermitted is handed over so the masking code can check the caller's rights itself.
     */
    private ForwarderInputDto maskPasswords(final ForwarderInputDto forwarderInputDto) {
        return forwarderInputMasking.maskPasswords(forwarderInputDto, this::isPermitted);
    }
}
