/*
 * Exposes a POST endpoint at widgets/{dashboardId}/{widgetId}/value that runs one saved dashboard
 * widget for the calling user and returns its WidgetValueSummary. All the work is done by
 * WidgetExecutor.execute. Callers must be authenticated, and each call is audited as the creation
 * of a search job.
 */
package org.zennoren.plugins.report.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.report.rest.responses.WidgetValueSummary;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "WidgetResult")
@Path("widgets/{dashboardId}/{widgetId}")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class WidgetResultResource extends RestResource implements PluginRestResource {

    private final WidgetExecutor widgetExecutor;

    @Inject
    public WidgetResultResource(WidgetExecutor widgetExecutor) {
        this.widgetExecutor = widgetExecutor;
    }

    /**
     * The posted execution state is passed on unchanged; WidgetExecutor applies the message-list
     * cap and the per-search-type override. A dashboard that is missing, unreadable or not a
     * dashboard, or one that lacks the widget, ends in a NotFoundException, which JAX-RS answers
     * with 404.
     */
    @POST
    @Operation(summary = "Get a widget's value")
    @Path("/value")
    @AuditEvent(type = "views:search_job:create")
    public WidgetValueSummary value(@Parameter(name = "dashboardId", required = true) @PathParam("dashboardId") String dashboardId,
                                    @Parameter(name = "widgetId", required = true) @PathParam("widgetId") String widgetId,
                                    @RequestBody(required = true) ExecutionState executionState,
                                    @Context SearchUser searchUser) {
        return widgetExecutor.execute(dashboardId, widgetId, executionState, searchUser);
    }
}
