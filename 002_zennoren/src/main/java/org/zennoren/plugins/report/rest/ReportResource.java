/*
 * Exposes report management as REST endpoints under "reports": listing (whole and paged), lookup
 * by id or by the dashboards and widgets a report references, instant and queued generation,
 * widget value evaluation, e-mail sending, and create, update and delete. Nearly every handler
 * passes the caller's SearchUser, injected with @Context, together with the request data to
 * ReportFrontendService and returns its result unchanged. The resource itself mainly turns service
 * results into HTTP answers, such as 201 with a location, 202 for queued generation, 204 when no
 * file exists and 400 for bad filter input. The paged listing shares one attribute list between
 * the query builder and the service, so filters and sorting use the same fields. The class-level
 * annotations require an authenticated caller and a license for every endpoint here.
 */
package org.zennoren.plugins.report.rest;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.bson.conversions.Bson;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportFrontendService;
import org.zennoren.plugins.report.api.ReportSummaryDTO;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.render.RenderException;
import org.zennoren.plugins.report.render.ReportAsset;
import org.zennoren.plugins.report.render.ReportGenerationService;
import org.zennoren.plugins.report.rest.requests.ReportDeliveryRequest;
import org.zennoren.plugins.report.rest.requests.ReportPositionsRequest;
import org.zennoren.plugins.report.rest.requests.ReportRequest;
import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;
import org.zennoren.plugins.report.rest.responses.ReportList;
import org.zennoren.plugins.report.rest.responses.ReportResponse;
import org.zennoren.plugins.report.rest.responses.ReportResponseShort;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.security.shares.CreateEntityRequest;
import org.zennoren.security.shares.EntitySharesService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.MongoEntity;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.search.SearchQueryField;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.users.UserService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Tag(name = "Reports", description = "Manage automated reports")
@Path("reports")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@PublicCloudAPI
@RequiresLicense(message = "Reporting functionality is disabled due to missing license!", subject = "/license/enterprise/report")
public class ReportResource extends RestResource implements PluginRestResource {

    /**
     * Used only by generateReport, to record rendering failures before they are rethrown.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ReportResource.class);
    private static final String DEFAULT_SORT_FIELD = "title";
    /**
     * Lower case so it fits the order query parameter's allowed values. It is upper-cased where it
     * is turned into a Sorting.Direction constant.
     */
    private static final String DEFAULT_SORT_DIRECTION = "asc";

    /**
     * Fields of a report that the paged listing can filter on and show, given both to
     * DbQueryCreator and to the service so they agree. Title, subtitle, timezone and description
     * are marked sortable. Last_generated_at, owner_full_name and status are marked not sortable.
     * Created_at sets no sortable flag and so keeps the builder's default. The two DATE-typed
     * entries tell the query creator to treat their filter values as dates.
     */
    private static final List<EntityAttribute> attributes = List.of(
            EntityAttribute.builder()
                    .id("title")
                    .sortable(true)
                    .title("Title")
                    .build(),
            EntityAttribute.builder()
                    .id("subtitle")
                    .sortable(true)
                    .title("Subtitle")
                    .build(),
            EntityAttribute.builder()
                    .id("timezone")
                    .sortable(true)
                    .title("Timezone")
                    .build(),
            EntityAttribute.builder()
                    .id("created_at")
                    .title("Created At")
                    .type(SearchQueryField.Type.DATE)
                    .build(),
            EntityAttribute.builder()
                    .id("last_generated_at")
                    .title("Last Generated At")
                    .type(SearchQueryField.Type.DATE)
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id("owner_full_name")
                    .title("Created By")
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id("status")
                    .title("Status")
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id("description")
                    .sortable(true)
                    .title("Description")
                    .build()
    );

    /**
     * Default sort for the paged listing: "asc" becomes "ASC" to match the enum constant name,
     * giving title ascending. Locale.ROOT keeps the upper-casing free of locale-specific letter
     * rules.
     */
    private static final EntityDefaults settings = EntityDefaults.builder()
            .sort(Sorting.create(DEFAULT_SORT_FIELD, Sorting.Direction.valueOf(DEFAULT_SORT_DIRECTION.toUpperCase(Locale.ROOT))))
            .build();

    /**
     * Every endpoint delegates its work to this service. Access checks against the SearchUser
     * happen there, not in this class.
     */
    private final ReportFrontendService reportService;
    /**
     * Built once from the shared attribute list. It turns the query string and filter strings of a
     * paged request into a Mongo Bson filter.
     */
    private final DbQueryCreator dbQueryCreator;
    /**
     * Used only by create, to store the sharing settings sent along with a new report.
     */
    private final EntitySharesService entitySharesService;

    @Inject
    public ReportResource(ReportFrontendService reportService,
                          UserService userService, EntitySharesService entitySharesService) {
        this.reportService = reportService;

        // Assigns the userService field inherited from RestResource; this class declares no such
        // field itself.
        this.userService = userService;
        this.dbQueryCreator = new DbQueryCreator(DEFAULT_SORT_FIELD, attributes);
        this.entitySharesService = entitySharesService;
    }

    @GET
    @Timed
    @Operation(summary = "List all reports.")
    @Deprecated
    public ReportList list(@Context SearchUser searchUser) {
        // The service receives the SearchUser, so the list holds the reports it returns for that
        // caller. The total is simply the list size because nothing is paged here.
        final List<ReportConfiguration> reports = this.reportService.list(searchUser);
        return ReportList.create(reports, reports.size());
    }

    @GET
    @Timed
    @Operation(summary = "Get a single report.")
    @Path("/{reportId}")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns the report", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Report not found.")
    })
    public ReportResponse get(@Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
                              @Context SearchUser searchUser) throws NotFoundException {
        // The service looks the report up for this user and throws NotFoundException when there is
        // none, which the method passes on.
        return this.reportService.getReport(searchUser, reportId);
    }

    @GET
    @Timed
    @Operation(summary = "Get a single report.")
    @Path("/{reportId}/short")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns short report", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Report not found.")
    })
    public ReportResponseShort getShort(@Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
                                        @Context SearchUser searchUser) throws NotFoundException {
        return this.reportService.getReportShort(searchUser, reportId);
    }

    @GET
    @Timed
    @Operation(summary = "Get a single report as a summary.")
    @Path("/{reportId}/summary")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns report summary", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Report not found.")
    })
    public ReportSummaryDTO getSummary(@Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
                                       @Context SearchUser searchUser) throws NotFoundException {
        // Returns the same ReportSummaryDTO type that the paged listing uses for its rows.
        return this.reportService.getReportSummary(searchUser, reportId);
    }

    @GET
    @Timed
    @Operation(summary = "Find reports referencing dashboard with specified id.")
    @Path("/byDashboard/{dashboardId}")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns report IDs", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Report not found.")
    })
    public Set<String> byDashboardId(@Parameter(name = "dashboardId", required = true) @PathParam("dashboardId") String dashboardId) {

        // Only the ids of the matching report entities are returned. Collecting into a Set removes
        // duplicate ids and keeps no order. Unlike most handlers here, no SearchUser is passed to
        // this lookup.
        return this.reportService.findByDashboardId(dashboardId)
                .stream()
                .map(MongoEntity::id)
                .collect(Collectors.toSet());
    }

    @GET
    @Timed
    @Operation(summary = "Find reports referencing widget with specified id.")
    @Path("/byWidget/{dashboardId}/{widgetId}")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns report IDs", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Report not found.")
    })
    public Set<String> byWidgetId(@Parameter(name = "dashboardId", required = true) @PathParam("dashboardId") String dashboardId,
                                  @Parameter(name = "widgetId", required = true) @PathParam("widgetId") String widgetId) {
        // Same id-only projection as byDashboardId, narrowed to one widget on one dashboard.
        return this.reportService
                .findByWidgetId(dashboardId, widgetId)
                .stream()
                .map(MongoEntity::id)
                .collect(Collectors.toSet());
    }

    @POST
    @Timed
    @Operation(summary = "Find reports referencing any of the widgets with specified ids.")
    @Path("/byWidgets/{dashboardId}")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns report IDs", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Report not found.")
    })
    @NoAuditEvent("Not changing any data.")
    public Set<String> byWidgetIds(@Parameter(name = "dashboardId", required = true) @PathParam("dashboardId") String dashboardId,
                                   @RequestBody(required = true) List<String> widgetIds) {

        // POST is used so the widget id list can travel in the body. A report referencing any
        // listed widget is included once, because the ids are collected into a Set.
        return this.reportService
                .findByWidgetIds(dashboardId, widgetIds)
                .stream()
                .map(MongoEntity::id)
                .collect(Collectors.toSet());
    }

    @GET
    @Timed
    @Path("/paginated")
    @Operation(summary = "Get existing reports paged")
    @Produces(MediaType.APPLICATION_JSON)
    public PageListResponse<ReportSummaryDTO> reports(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                      @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                      @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"id", "title", "created_at", "description", "summary", "owner"})) @DefaultValue(DEFAULT_SORT_FIELD) @QueryParam("sort") String sortField,
                                                      @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"})) @DefaultValue(DEFAULT_SORT_DIRECTION) @QueryParam("order") SortOrder order,
                                                      @Parameter(name = "query") @QueryParam("query") String query,
                                                      @Parameter(name = "filters") @QueryParam("filters") List<String> filters,
                                                      @Context SearchUser searchUser) {
        // Page numbers start at 1 and perPage defaults to 50. Sort field and order arrive as query
        // strings with defaults taken from the constants above.
        try {
            // Combines the filter strings and the free-text query into one Bson filter using the
            // attribute definitions given to dbQueryCreator.
            final Bson searchQuery = dbQueryCreator.createDbQuery(filters, query);

            // The raw query string is passed along with the built Bson filter. Attributes and
            // settings are handed over so the response can describe the available columns and the
            // default sort.
            return this.reportService.getReportList(searchUser, page, perPage, sortField, order, query, searchQuery, attributes, settings);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException, whether from building the filter or from the service,
            // becomes HTTP 400 with the same message instead of a server error.
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    @GET
    @Operation(summary = "Get a report's logo.")
    @Path("/{reportId}/logo")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "Report not found.")
    })
    public Response getLogo(@Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
                            @Context SearchUser searchUser) throws NotFoundException {

        // The body is always a map with the single key "logo". When the service returns null,
        // firstNonNull puts an empty string there, so clients get a string in every case.
        return Response.ok(ImmutableMap.of("logo", MoreObjects.firstNonNull(this.reportService.getLogo(searchUser, reportId), ""))).build();
    }


    @GET
    @Path("{reportId}/generate/{filename: .*}")
    @Timed
    @Operation(summary = "Download a report instantly.")
    @ApiResponses(value = {
            @ApiResponse(description = "Success"),
            @ApiResponse(responseCode = "404", description = "Report not found."),
            @ApiResponse(responseCode = "412", description = "Service temporally unavailable.")
    })
    @AuditEvent(type = "report:report_access:download")
    public Response generateReport(@Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
                                   @Context SearchUser searchUser,
                                   @Parameter(name = "filename", required = true) @PathParam("filename") String filename) throws NotFoundException, RenderException {
        // An asset that is present and exists is streamed with its own media type and status 200.
        // An empty Optional or an asset whose file does not exist both produce 204 No Content.
        try {
            return this.reportService.generateReport(searchUser, reportId)
                    .filter(ReportAsset::exists)
                    .map(report -> Response.ok(report.file(), report.mediaType()).build()
                    ).orElse(Response.noContent().build());
        } catch (RenderException e) {
            // Logged here and then rethrown, so the failure reaches the server log and also
            // propagates out of the resource.
            LOG.error("Failed to fetch report: ", e);
            throw e;
        } catch (AuthenticationException ae) {
            // An authentication failure inside rendering returns 403 with a text hint about token
            // configuration, instead of propagating as an exception.
            return Response.status(Response.Status.FORBIDDEN).entity("Rendering engine could not authenticate. Please check that API tokens are configured correctly in your Graylog server.").build();
        }
    }

    /**
     * Optional JSON body for downloadNow. Its only field is a time range meant to override the
     * report's own when present.
     */
    public record AdditionalReportingParameters(TimeRange timeRange) {
    }

    @POST
    @Path("{reportId}/downloadNow/{filename: .*}")
    @Timed
    @Operation(summary = "Download a report instantly.")
    @ApiResponses(value = {
            @ApiResponse(description = "Success"),
            @ApiResponse(responseCode = "404", description = "Report not found."),
            @ApiResponse(responseCode = "412", description = "Service temporally unavailable.")
    })
    @AuditEvent(type = "report:report_access:download")
    public Response downloadNow(@Context SearchUser searchUser,
                                @Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
                                @Parameter(name = "JSON body") AdditionalReportingParameters additionalReportingParameters,
                                @Parameter(name = "filename", required = true) @PathParam("filename") String filename) throws RenderException, NotFoundException {
        // A missing body and a body without a time range both become an empty Optional, so the
        // service gets a non-null argument either way.
        final Optional<TimeRange> timerange = additionalReportingParameters != null ? Optional.ofNullable(additionalReportingParameters.timeRange()) : Optional.empty();
        // The result carries either a generated file or a job trigger. The branches below map
        // those cases to 200/204, 202 or 500.
        ReportGenerationService.GenerateReportResult report = reportService.generateReportNowOrAsynchronously(searchUser, reportId, timerange);

        if (report.file().isPresent()) {
            // Safe to unwrap because of the isPresent check above. As in generateReport, a file
            // that does not exist yields 204.
            final ReportAsset reportFile = report.file().get();
            return reportFile.exists() ? Response.ok(reportFile.file(), reportFile.mediaType()).build() : Response.noContent().build();
        } else if (report.jobTrigger().isPresent()) {
            // No file but a job trigger means the report was queued for later generation, answered
            // with 202 Accepted and no body.
            return Response.accepted().build();
        } else {
            // Neither a file nor a trigger is answered with a bare 500.
            return Response.serverError().build();
        }
    }


    @POST
    @Path("{reportId}/values")
    @Timed
    @Operation(summary = "Retrieve values for widgets referenced by report.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns report values", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Report not found.")
    })
    @NoAuditEvent("No state mutation")
    public List<ReportFrontendService.ReportingWidgetResult> reportValues(@Context SearchUser searchUser,
                                                                          @RequestBody ExecutionState executionState,
                                                                          @Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId) throws NotFoundException {
        // Evaluates the widgets stored in the saved report with the given execution state and
        // returns one result entry per widget as the service builds them.
        return this.reportService.reportValues(searchUser, reportId, executionState);
    }

    /**
     * Body of the ad-hoc values request. The JSON keys are "widgets" and "execution_state", a list
     * of widget references plus the state to run them with.
     */
    public record AdhocReportRequest(@JsonProperty("widgets") List<ReportWidgetReference> widgets,
                                     @JsonProperty("execution_state") ExecutionState executionState) {

    }

    @POST
    @Path("values")
    @Timed
    @Operation(summary = "Retrieve values for ad-hoc report submitted.")
    @NoAuditEvent("No state mutation")
    public List<ReportFrontendService.ReportingWidgetResult> adhocReportValues(@Context SearchUser searchUser,
                                                                               @RequestBody(required = true) AdhocReportRequest request) {

        ExecutionState executionState = request.executionState();

        // Each submitted reference is converted with ReportWidget.create, so ad-hoc widgets go
        // through the same service overload as stored ones without any report being saved.
        final List<ReportWidget> widgets = request.widgets().stream().map(ReportWidget::create).toList();

        return this.reportService.reportValues(searchUser, widgets, executionState);
    }

    @GET
    @Path("{reportId}/email/")
    @Timed
    @Operation(summary = "Send report PDF as email")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "402", description = "No valid license found")
    })
    @AuditEvent(type = "report:report_access:email")
    public Response sendReport(@Context SearchUser searchUser,
                               @Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId) throws NotFoundException {

        // Starts a one-time generation for this report. The handler answers 200 with no body as
        // soon as the call returns, without returning any report data.
        reportService.runOneTimeReportGeneration(searchUser, reportId);
        return Response.ok().build();
    }

    @POST
    @Operation(summary = "Create a report.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "Returns configuration for created report", content = @Content(schema = @Schema(implementation = ReportConfiguration.class))),
            @ApiResponse(responseCode = "400", description = "Logo data URL is not valid."),
            @ApiResponse(responseCode = "400", description = "Logo is too large."),
            @ApiResponse(responseCode = "402", description = "No valid license found"),
            @ApiResponse(responseCode = "404", description = "One or more widgets not found.")
    })
    @AuditEvent(type = "report:report:create")
    public Response create(@RequestBody(required = true) CreateEntityRequest<ReportRequest> createEntityRequest,
                           @Context SearchUser searchUser) throws NotFoundException {

        // The report is created first because its generated id is needed both for the Location URI
        // and for the share update.
        ReportRequest reportRequest = createEntityRequest.entity();
        final ReportConfiguration report = this.reportService.create(searchUser, reportRequest);

        // Appends the path template of the get method ("/{reportId}") to this resource's URI and
        // fills in the new id. For id "r1" it ends in reports/r1.
        final URI reportUri = getUriBuilderToSelf().path(ReportResource.class, "get").build(report.id());

        // Sharing settings are optional in the request. When present they are stored for the new
        // report's GRN, acting as the creating user.
        createEntityRequest.shareRequest().ifPresent(
                shareRequest -> entitySharesService.updateEntityShares(GRNTypes.REPORT, report.id(), shareRequest, searchUser.getUser()));

        // Answers 201 Created with the Location header set to the new report's URI and the created
        // configuration as the body.
        return Response.created(reportUri).entity(report).build();

    }

    @PUT
    @Path("/{reportId}")
    @Operation(summary = "Update a report.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns updated report", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Report not found."),
            @ApiResponse(responseCode = "404", description = "One or more widgets not found.")
    })
    @AuditEvent(type = "report:report:update")
    public ReportResponse update(@Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
                                 @RequestBody(required = true) ReportRequest reportRequest,
                                 @Context SearchUser searchUser) throws NotFoundException {
        // Replaces the report's settings with the request contents and returns the updated report
        // as the service builds it.
        return this.reportService.updateReport(searchUser, reportId, reportRequest);
    }

    @PUT
    @Path("/{reportId}/positions")
    @Operation(summary = "Update widget positions of a report.")
    @NoAuditEvent("Only the widget order is affected, no change to the system.")
    public ReportResponse updatePositions(@Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
                                          @RequestBody(required = true) ReportPositionsRequest reportPositionsRequest,
                                          @Context SearchUser searchUser) throws NotFoundException {
        // Changes only the widget order, which is why this endpoint records no audit event, unlike
        // update and updateDelivery.
        return this.reportService.updatePositions(searchUser, reportId, reportPositionsRequest);
    }

    @PUT
    @Path("/{reportId}/delivery")
    @Operation(summary = "Update report delivery.")
    @AuditEvent(type = "report:report:update")
    public ReportResponse updateDelivery(@Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
                                         @RequestBody(required = true) ReportDeliveryRequest reportDeliveryRequest,
                                         @Context SearchUser searchUser) throws NotFoundException {
        // Updates only the delivery part of the report. It is audited under the same event type as
        // a full update.
        return this.reportService.updateDelivery(searchUser, reportId, reportDeliveryRequest);
    }

    @DELETE
    @Path("/{reportId}")
    @Operation(summary = "Delete a report and all its widgets.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Success"),
            @ApiResponse(responseCode = "404", description = "Report not found.")
    })
    @AuditEvent(type = "report:report:delete")
    public void delete(@Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
                       @Context SearchUser searchUser) throws NotFoundException {
        // The method returns void, so a successful delete answers 204 No Content. A missing report
        // surfaces as NotFoundException.
        this.reportService.delete(searchUser, reportId);
    }

}
