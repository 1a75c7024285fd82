/*
 * Serves AI-generated summaries and reports for an investigation, plus the FreeMarker prompt
 * templates behind them, under /investigations/summary. The two investigation endpoints share one
 * gate. They read AIClusterConfig from the cluster config service and refuse the call when AI is
 * switched off. Otherwise they pass the investigation id, the caller's Shiro subject and the
 * SearchUser to InvestigationSummaryService. The two prompt endpoints only load a template through
 * the same service and send back its text, turning a load failure into 404. Every endpoint
 * requires authentication, a security license and investigations:read.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import freemarker.template.Template;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.investigations.ai.config.AIClusterConfig;
import org.zennoren.plugins.securityapp.investigations.ai.response.InvestigationReportResponse;
import org.zennoren.plugins.securityapp.investigations.ai.service.InvestigationSummaryService;
import org.zennoren.plugins.views.search.errors.PermissionException;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "SecurityApp/Investigations-Summary", description = "Investigation summary resource")
@Path("/investigations/summary")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class InvestigationSummaryResource extends RestResource implements PluginRestResource {

    /**
     * Does all the summary, report and template work; this class adds only the AI gate and the
     * error mapping around it.
     */
    private final InvestigationSummaryService investigationSummaryService;
    /**
     * Looked up on each summary or report call rather than cached in a field, so the AI switch is
     * read per request.
     */
    private final ClusterConfigService clusterConfigService;

    @Inject
    public InvestigationSummaryResource(InvestigationSummaryService investigationSummaryService,
                                        ClusterConfigService clusterConfigService) {
        this.investigationSummaryService = investigationSummaryService;
        this.clusterConfigService = clusterConfigService;
    }

    /**
     * POST variant that also takes optional JSON metadata. The body may be absent, and null is
     * passed on to getSummaryFor unchanged. It returns an InvestigationSummary, where the GET
     * endpoint returns the report type.
     */
    @Deprecated
    @POST
    @Path("/{investigationId}")
    @Operation(summary = "creates a summary for the given investigation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Returns investigation summary",
                    useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "No such investigation"),
            @ApiResponse(responseCode = "429", description = "Too many requests"),
            @ApiResponse(responseCode = "403", description = "AI calls are not permitted (were switched off)"),
            @ApiResponse(responseCode = "413", description = "Data send to AI proxy has exceeded the maximum size"),
            @ApiResponse(responseCode = "400", description = "Bad request, i.e. investigation without sufficient number of logs sent")
    })
    @RequiresPermissions("investigations:read")
    @AuditEvent(type = "investigations:investigation:summary")
    @Consumes(MediaType.APPLICATION_JSON)
    public InvestigationSummary summary(@Parameter(name = "investigationId", required = true)
                                        @PathParam("investigationId") String investigationId,
                                        @Nullable
                                        @Parameter(name = "JSON Body")
                                        SummaryRequestParameters metaData,
                                        @Context SearchUser searchUser)  {
        // A null config means none has been stored, so the condition is false and the call
        // proceeds: AI counts as enabled by default. Only a stored config whose aiEnabled() is
        // false blocks the call. Example: no config leads to the service call; a config with
        // aiEnabled() false leads to the exception below.
        final AIClusterConfig aiClusterConfig = clusterConfigService.get(AIClusterConfig.class);
        if (aiClusterConfig != null && !aiClusterConfig.aiEnabled()) {
            // Thrown before the service is touched, so nothing about the investigation is loaded
            // or sent on when AI is off. The documented response for this case is 403.
            throw new PermissionException("AI calls are not permitted (were switched off)");
        }
        // getSubject() comes from RestResource and supplies the current Shiro subject. This method
        // raises none of the other documented errors (404, 429, 413, 400) itself, so any of them
        // has to come out of this call.
        return investigationSummaryService.getSummaryFor(investigationId, metaData, getSubject(), searchUser);
    }

    /**
     * GET variant with no request body that returns an InvestigationReportResponse. Its 403
     * documentation also mentions terms and conditions, but this method only checks the AI switch
     * itself.
     */
    @GET
    @Path("/{investigationId}")
    @Operation(summary = "creates a summary for the given investigation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Returns investigation report",
                    useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "No such investigation"),
            @ApiResponse(responseCode = "429", description = "Too many requests"),
            @ApiResponse(responseCode = "403", description = "AI calls are not permitted (were switched off) or terms and conditions have not been accepted"),
            @ApiResponse(responseCode = "413", description = "Data send to AI proxy has exceeded the maximum size"),
            @ApiResponse(responseCode = "400", description = "Bad request, i.e. investigation without sufficient number of logs sent")
    })
    @RequiresPermissions("investigations:read")
    @AuditEvent(type = "investigations:investigation:summary")
    @Consumes(MediaType.APPLICATION_JSON)
    public InvestigationReportResponse investigationReport(@Parameter(name = "investigationId", required = true)
                                        @PathParam("investigationId") String investigationId,
                                        @Context SearchUser searchUser)  {
        // Same gate as in summary, repeated verbatim, so a change to the rule has to be made in
        // both methods.
        final AIClusterConfig aiClusterConfig = clusterConfigService.get(AIClusterConfig.class);
        if (aiClusterConfig != null && !aiClusterConfig.aiEnabled()) {
            throw new PermissionException("AI calls are not permitted (were switched off)");
        }
        // Unlike getSummaryFor, no metadata argument exists here; only the id, subject and search
        // user reach the service.
        return investigationSummaryService.getInvestigationReport(investigationId, getSubject(), searchUser);
    }

    /**
     * Takes the template name without extension. It does not read AIClusterConfig, so templates
     * stay readable while AI is switched off, and it carries no audit annotation.
     */
    @GET
    @Path("/prompt/{templateName}")
    @Operation(summary = "Retrieves prompt template used for AI investigation summary generation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Returns prompt template",
                    content = @Content(mediaType = MediaType.TEXT_PLAIN, schema = @Schema(type = "string"))),
            @ApiResponse(responseCode = "401", description = "Not authorized"),
            @ApiResponse(responseCode = "404", description = "Prompt not found"),
            @ApiResponse(responseCode = "429", description = "Too many requests"),
    })
    @RequiresPermissions("investigations:read")
    @Produces(MediaType.TEXT_PLAIN)
    public String prompt(@Parameter(name = "templateName", required = true)
                         @PathParam("templateName") String templateName) {
        try {
            // The suffix is appended here, so a request for "abc" loads "abc.ftl"; a caller who
            // already adds ".ftl" asks for "abc.ftl.ftl".
            Template template = investigationSummaryService.getTemplate(templateName + ".ftl");
            // No data model is merged: the Template object's string form becomes the body, sent as
            // text/plain because the method-level @Produces overrides the class's JSON.
            return template.toString();
        } catch (IOException e) {
            // Any IOException, not just a missing file, becomes 404 with the requested name in the
            // message. The original exception is not attached as the cause.
            throw new NotFoundException("Prompt template not found: " + templateName);
        }
    }

    /**
     * Fixed-name counterpart of prompt. A request to /prompt with no further segment lands here,
     * because "/prompt/{templateName}" needs one more path segment to match.
     */
    @GET
    @Path("/prompt")
    @Operation(summary = "Retrieves default prompt template used for AI investigation summary generation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Returns default prompt template",
                    content = @Content(mediaType = MediaType.TEXT_PLAIN, schema = @Schema(type = "string"))),
            @ApiResponse(responseCode = "401", description = "Not authorized"),
            @ApiResponse(responseCode = "404", description = "Default prompt template not found"),
            @ApiResponse(responseCode = "429", description = "Too many requests"),
    })
    @RequiresPermissions("investigations:read")
    @Produces(MediaType.TEXT_PLAIN)
    public String defaultPrompt() {
        try {
            Template template = investigationSummaryService.getTemplate("default.ftl");
            return template.toString();
        } catch (IOException e) {
            // Same mapping as prompt: any load error is reported as a missing default template.
            throw new NotFoundException("Prompt template not found: default.ftl");
        }
    }
}
