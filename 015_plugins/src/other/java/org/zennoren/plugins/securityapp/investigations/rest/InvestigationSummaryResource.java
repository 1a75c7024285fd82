/*
 * Exposes summary generation as a POST to /investigations/summary/{investigationId}, passing the
 * path id, the optional JSON body, the current subject and the search user to
 * InvestigationSummaryService. A caller must be logged in, hold a license with subject
 * /license/security and have investigations:read permission, and each call is recorded as an audit
 * event. Failures from the service propagate to the caller; the documented responses are 404 for
 * an unknown investigation and 429 for too many requests.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.investigations.InvestigationSummaryService;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Api(value = "SecurityApp/Investigations-Summary", description = "Investigation summary resource")
@Path("/investigations/summary")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class InvestigationSummaryResource extends RestResource implements PluginRestResource {

    private final InvestigationSummaryService investigationSummaryService;

    @Inject
    public InvestigationSummaryResource(InvestigationSummaryService investigationSummaryService) {
        this.investigationSummaryService = investigationSummaryService;
    }

    /**
     * POST because a call may generate and store a new summary rather than only read one.
     */
    @POST
    @Path("/{investigationId}")
    @ApiOperation(value = "creates a summary for the given investigation")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such investigation"),
            @ApiResponse(code = 429, message = "Too many requests")
    })
    @RequiresPermissions(value = {"investigations:read"})
    @AuditEvent(type = "investigations:investigation:summary")
    @Consumes(MediaType.APPLICATION_JSON)
    public InvestigationSummary summary(@ApiParam(name = "investigationId", required = true) @PathParam("investigationId") String investigationId,
                                        @Nullable @ApiParam(name = "JSON Body") SummaryRequestParameters metaData,
                                        @Context SearchUser searchUser) {
        // The body may be absent; the service then uses default.ftl and the default AI settings,
        // and reuses a stored summary that is still current.
        return investigationSummaryService.getSummaryFor(investigationId, metaData, this.getSubject(), searchUser);
    }
}
