/*
 * Serves REST endpoints for exporting one search widget, as a PDF or as raw values. The export
 * call first saves the widget and its data as a stored request stamped with the current UTC time.
 * It then asks the PDF renderer for an asset keyed by the new record's id, along with the widget
 * type, the orientation and the caller's username. The get and values calls take such an id and
 * load the stored record. The values call also resolves the widget's search for the calling user
 * and runs a single search type of it.
 */
package org.zennoren.plugins.widgetexport.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.bson.types.ObjectId;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.report.api.ReportLayout;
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
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * These class-level annotations apply to every endpoint below: each needs an authenticated user
 * and the named license subject, and each reads and writes JSON unless the method says otherwise.
 */
@PublicCloudAPI
@Tag(name = "WidgetExport")
@Path(WidgetExportResource.WIDGET_EXPORT_RESOURCE_PATH)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@RequiresLicense(
        message = "PDF export functionality is disabled due to missing license!",
        subject = "/license/enterprise/report"
)
public class WidgetExportResource extends RestResource implements PluginRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(WidgetExportResource.class);

    public static final String WIDGET_EXPORT_RESOURCE_PATH = "widgetexport";

    /**
     * Holds the stored export records; the id a saved record receives is the key that the get and
     * values endpoints later look up.
     */
    private final WidgetExportRequestsService widgetExportRequestsService;
    private final PDFRenderer pdfRenderer;

    private final WidgetExecutor widgetExecutor;

    private final SearchDomain searchDomain;

    @Inject
    public WidgetExportResource(PDFRenderer pdfRenderer, WidgetExportRequestsService widgetExportRequestsService, WidgetExecutor widgetExecutor, SearchDomain searchDomain) {
        this.pdfRenderer = pdfRenderer;
        this.widgetExportRequestsService = widgetExportRequestsService;
        this.widgetExecutor = widgetExecutor;
        this.searchDomain = searchDomain;
    }

    @GET
    @Path("{widgetExportRequestId}")
    @Operation(summary = "Get a single widget export request by id")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns the widget export request", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Widget export request not found.")
    })
    public StoredWidgetExportRequest get(@Parameter(name = "widgetExportRequestId", required = true) @PathParam("widgetExportRequestId") String widgetExportRequestId) {
        // An id with no stored record becomes a 404 through NotFoundException rather than a null
        // body.
        return widgetExportRequestsService.get(widgetExportRequestId)
                .orElseThrow(NotFoundException::new);
    }

    @POST
    @Path("{widgetExportRequestId}/values")
    @Timed
    @Operation(summary = "Retrieve values for the widget that is exported")
    @NoAuditEvent(value = "No state mutation")
    public WidgetValueSummary widgetValues(@Context SearchUser searchUser,
                                           @RequestBody(required = true) ExecutionState executionState,
                                           @Parameter(name = "widgetExportRequestId", required = true) @PathParam("widgetExportRequestId") String widgetExportRequestId) {
        // Same lookup as get, so an unknown id gives a 404 before any search work is done.
        var exportRequest = widgetExportRequestsService.get(widgetExportRequestId)
                .orElseThrow(NotFoundException::new);

        // Only an ExportableSearchWidget carries the search, query and search type ids needed to
        // run it; any other widget falls through to the 400 below.
        if (exportRequest.widget() instanceof ExportableSearchWidget exportableSearchWidget) {
            // An empty result here is also mapped to a 404, so a missing search and a missing
            // export request look the same to the client.
            var search = searchDomain.getForUser(exportableSearchWidget.searchId(), searchUser);
            return search.map(s -> widgetExecutor.executeForSingleSearchType(s,
                            exportableSearchWidget.queryId(),
                            exportableSearchWidget.searchTypeId(),
                            exportableSearchWidget.streams(),
                            exportableSearchWidget.timerange(),
                            buildExecutionState(executionState, exportableSearchWidget),
                            searchUser))
                    .orElseThrow(NotFoundException::new);
        }
        throw new BadRequestException("Only search-related widgets are exportable.");
    }

    @POST
    @Path("export")
    @Timed
    @Operation(summary = "Download an exported widget instantly.")
    @AuditEvent(type = "report:report_access:download")
    public Response exportWidget(@Context final SearchUser searchUser,
                                 @Valid @RequestBody(required = true) final WidgetExportRequest request) throws RenderException, NotFoundException {

        // The record is saved with a null first field and the current UTC time. An empty result
        // from save becomes a 500, so rendering never starts without a stored id.
        final var id = widgetExportRequestsService.save(new StoredWidgetExportRequest(
                        null,
                        DateTime.now(DateTimeZone.UTC),
                        request.widget(),
                        request.data()
                ))
                .orElseThrow(() -> new InternalServerErrorException("Failed to store export request in database"));
        try {
            LOG.info("Export call ID : " + id);
            // When the widget gives no orientation, PORTRAIT is used. A result that is absent, or
            // whose asset does not exist, gives 204 No Content rather than an error. Only an
            // existing asset is streamed, with the asset's own media type.
            return pdfRenderer.fetch(new WidgetRenderRequest(
                            id.toString(),
                            request.widget().widgetType(),
                            request.widget().orientation().orElse(ReportLayout.Orientation.PORTRAIT),
                            searchUser.username(),
                            Optional.empty(),
                            DateTime.now(DateTimeZone.UTC)))
                    .filter(ReportAsset::exists)
                    .map(report -> Response.ok(report.file(), report.mediaType()).build())
                    .orElse(Response.noContent().build());

        } catch (RenderException e) {
            // The failure is logged and the same exception is rethrown, so the caller still gets
            // an error response instead of a partial result.
            LOG.error("Failed to export widget: ", e);
            throw (e);
        } catch (AuthenticationException e) {
            // An authentication failure raised during rendering becomes a 403 with a hint about
            // API token configuration, not a server error.
            return Response.status(Response.Status.FORBIDDEN).entity("Rendering engine could not authenticate. Please check that API tokens are configured correctly in your Graylog server.").build();
        }
    }

    // Uses the widget's stored parameter values when the request brings no parameter bindings of its own.
    private ExecutionState buildExecutionState(ExecutionState requestExecutionState, ExportableSearchWidget exportableSearchWidget) {
        // Request bindings win outright and are never merged with the widget's values. If the
        // request has a null or empty binding map and the widget has, say, two stored parameter
        // values, a copy with those two bindings is returned. If the request brings even one
        // binding, the widget's values are ignored.
        if ((requestExecutionState.parameterBindings() == null || requestExecutionState.parameterBindings().isEmpty())
                && exportableSearchWidget.parameterValues() != null && !exportableSearchWidget.parameterValues().isEmpty()) {
            return requestExecutionState.toBuilder()
                    .withParameterBindings(exportableSearchWidget.parameterValues())
                    .build();
        }
        // This also covers a widget with no stored values; the caller's state object is returned
        // as is, not a copy.
        return requestExecutionState;
    }
}
