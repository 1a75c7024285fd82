/*
 * REST endpoints under "widgetexport" that store a widget export request, render it with the PDF
 * renderer, and serve the stored widget's values. exportWidget saves the request's widget and data
 * with a UTC timestamp and passes the resulting ObjectId, as a string, to the renderer. get and
 * widgetValues look up that same stored id. widgetValues only runs search-based widgets, executing
 * one search type of the user's search with the request's execution state, or with parameter
 * values stored on the widget when the request has none.
 */
package org.zennoren.plugins.widgetexport.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.bson.types.ObjectId;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.report.render.RenderException;
import org.zennoren.plugins.report.render.ReportAsset;
import org.zennoren.plugins.report.render.pdf.PDFRenderer;
import org.zennoren.plugins.report.rest.WidgetExecutor;
import org.zennoren.plugins.report.rest.responses.WidgetValueSummary;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.widgetexport.db.StoredWidgetExportRequest;
import org.zennoren.plugins.widgetexport.db.WidgetExportRequestsService;
import org.zennoren.plugins.widgetexport.render.WidgetRenderRequest;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * Authentication and the report license apply to every endpoint, while the permission checks are
 * declared per method.
 */
@Api(value = "WidgetExport", tags = {"cloud"})
@Path("widgetexport")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
@RequiresAuthentication
@RequiresLicense(message = "PDF export functionality is disabled due to missing license!",
        subject = "/license/enterprise/report")
public class WidgetExportResource extends RestResource implements PluginRestResource {
    private static final Logger LOG = LoggerFactory.getLogger(WidgetExportResource.class);

    // Same value as the class-level @Path.
    public static final String WIDGET_EXPORT_RESOURCE_PATH = "widgetexport";

    private final PDFRenderer pdfRenderer;
    private final WidgetExportRequestsService widgetExportRequestsService;
    private final WidgetExecutor widgetExecutor;
    private final SearchDomain searchDomain;

    @Inject
    public WidgetExportResource(final PDFRenderer pdfRenderer,
                                final WidgetExportRequestsService widgetExportRequestsService, final WidgetExecutor widgetExecutor, final SearchDomain searchDomain) {
        this.pdfRenderer = pdfRenderer;
        this.widgetExportRequestsService = widgetExportRequestsService;
        this.widgetExecutor = widgetExecutor;
        this.searchDomain = searchDomain;
    }

    // Returns the stored request as saved by exportWidget, with 404 when no document has that id.
    @GET
    @Path("{widgetExportRequestId}")
    @ApiOperation(value = "Get a single widget export request by id")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Widget export request not found."),
    })
    public StoredWidgetExportRequest get(@ApiParam(name = "widgetExportRequestId", required = true) @PathParam("widgetExportRequestId") String widgetExportRequestId) {
        return widgetExportRequestsService.get(widgetExportRequestId).orElseThrow(NotFoundException::new);
    }

    @POST
    @Path("{widgetExportRequestId}/values")
    @Timed
    @ApiOperation(value = "Retrieve values for widgets referenced by report.")
    @RequiresPermissions("report:read")
    @NoAuditEvent("No state mutation")
    public WidgetValueSummary widgetValues(@Context SearchUser searchUser,
                                           @ApiParam ExecutionState executionState,
                                           @ApiParam(name = "widgetExportRequestId", required = true) @PathParam("widgetExportRequestId") String widgetExportRequestId) {

        // A missing stored request gives 404 before any widget type check.
        final var exportRequest = widgetExportRequestsService.get(widgetExportRequestId)
                .orElseThrow(NotFoundException::new);

        // Any other widget type is rejected with 400, so only ExportableSearchWidget values can be
        // computed.
        if (exportRequest.widget() instanceof ExportableSearchWidget exportableSearchWidget) {
            // The search is resolved for this user, and an empty result ends in NotFoundException,
            // so a missing search and one the user cannot get both give 404.
            final Optional<Search> search = searchDomain.getForUser(exportableSearchWidget.searchId(), searchUser);

            // Only the single search type named by the widget runs, scoped to the widget's own
            // streams and time range rather than anything in the request body.
            return search.map(search1 ->
                            widgetExecutor.executeForSingleSearchType(search1,
                                    exportableSearchWidget.queryId(),
                                    exportableSearchWidget.searchTypeId(),
                                    exportableSearchWidget.streams(),
                                    exportableSearchWidget.timerange(),
                                    buildExecutionState(executionState, exportableSearchWidget),
                                    searchUser))
                    .orElseThrow(NotFoundException::new);
        } else {
            throw new BadRequestException("Only search-related widgets are exportable.");
        }
    }

    @POST
    @Path("export")
    @Timed
    @ApiOperation(value = "Download an exported widget instantly.")
    @RequiresPermissions("report:download")
    @AuditEvent(type = "report:report_access:download")
    public Response exportWidget(@Context SearchUser searchUser,
                                 @Valid @ApiParam(name = "JSON body", required = true)
                                 WidgetExportRequest request)
            throws RenderException, NotFoundException {
        // save parameters in database
        final ObjectId id = widgetExportRequestsService.save(new StoredWidgetExportRequest(null, DateTime.now(DateTimeZone.UTC), request.widget(), request.data()))
                .orElseThrow(() -> new InternalServerErrorException("Failed to store export request in database"));

        try {
            LOG.info("Export call ID : " + id);

            // The render request carries the stored id, the widget type, the caller's username, an
            // empty Optional and the current UTC time.
            return pdfRenderer.fetch(new WidgetRenderRequest(id.toString(), request.widget().widgetType(), searchUser.username(), Optional.empty(),
                            DateTime.now(DateTimeZone.UTC)))
                    .filter(ReportAsset::exists)
                    .map(report -> Response.ok(report.file(), report.mediaType()).build())
                    .orElse(Response.noContent().build());
        } catch (RenderException e) {
            // Render failures are logged and rethrown unchanged, so they propagate through JAX-RS.
            LOG.error("Failed to export widget: ", e);
            throw e;
        } catch (AuthenticationException e) {
            // An authentication failure inside the renderer becomes 403 with a hint about API
            // tokens rather than propagating.
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("Rendering engine could not authenticate. " +
                            "Please check that API tokens are configured correctly in your Graylog server.")
                    .build();
        }
    }


    // Request bindings always win over stored widget values. For example, empty request bindings
    // and widget values {a: 1} yield a copy bound to {a: 1}, while request bindings {a: 2} return
    // the request state unchanged and ignore the widget's values.
    private ExecutionState buildExecutionState(final ExecutionState requestExecutionState,
                                               final ExportableSearchWidget exportableSearchWidget) {
        // Null or empty widget parameterValues also leave the request state as it is.
        if (requestExecutionState.parameterBindings().isEmpty() && exportableSearchWidget.parameterValues() != null && !exportableSearchWidget.parameterValues().isEmpty()) {
            return requestExecutionState
                    .toBuilder()
                    .withParameterBindings(exportableSearchWidget.parameterValues())
                    .build();
        }
        return requestExecutionState;
    }
}
