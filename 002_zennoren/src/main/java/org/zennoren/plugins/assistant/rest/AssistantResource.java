/*
 * Authenticated REST endpoints under /assistant: GET returns the caller's earlier assistant
 * exchanges, and POST sends a request to the assistant and records the result. Both methods
 * resolve the current user's name and pass it on, so history is stored and read per user. A POST
 * saves history only after AssistantService returns a response; if that call throws, nothing is
 * saved.
 */
package org.zennoren.plugins.assistant.rest;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Date;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.assistant.AssistantHistoryService;
import org.zennoren.plugins.assistant.AssistantService;
import org.zennoren.plugins.assistant.models.AssistantHistory;
import org.zennoren.plugins.assistant.models.AssistantRequest;
import org.zennoren.plugins.assistant.models.AssistantResponse;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "Assistant", description = "An Assistant to help users with their queries and tasks")
@Path("/assistant")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
public class AssistantResource extends RestResource implements PluginRestResource {
    private final AssistantService assistantService;
    private final AssistantHistoryService assistantHistoryService;

    @Inject
    public AssistantResource(AssistantService assistantService, AssistantHistoryService assistantHistoryService) {
        this.assistantService = assistantService;
        this.assistantHistoryService = assistantHistoryService;
    }

    /**
     * count is 5 when the query parameter is absent. Whether before is null decides which history
     * overload runs: without it only the limit applies, and with it entries are cut off at that
     * date.
     */
    @GET
    @RequiresAuthentication
    public List<AssistantHistory> history(@Parameter(name = "count", required = true, description = "Limits the number of entries returned")
                                          @DefaultValue("5")
                                          @QueryParam("count") int count,
                                          @Parameter(name = "before", description = "Returns only entries from before this ISO8601 date")
                                          @QueryParam("before") Date before) {
        // The user name comes from the authenticated subject, not from the request, so a caller
        // can only read their own history.
        String username = getCurrentUser().getName();
        return before != null ? assistantHistoryService.history(username, count, before) : assistantHistoryService.history(username, count);
    }

    @POST
    @RequiresAuthentication
    @ApiResponses({@ApiResponse(responseCode = "204", description = "Success"),
            @ApiResponse(responseCode = "429", description = "Too many requests"),
            @ApiResponse(responseCode = "403", description = "AI calls are not permitted (were switched off)"),
            @ApiResponse(responseCode = "413", description = "Data send to AI proxy has exceeded the maximum size"),
            @ApiResponse(responseCode = "400", description = "Bad request, i.e. missing attributes")})
    @Consumes(MediaType.APPLICATION_JSON)
    @AuditEvent(type = "ai_assistant:request:sent")
    public void request(AssistantRequest request) {
        String username = getCurrentUser().getName();
        try {
            // The service call gets the user name alongside the request; its response feeds
            // straight into the history save below.
            AssistantResponse response = assistantService.request(request, username);
            // The timestamp is taken on the server after the response arrives, so it marks when
            // the exchange finished, not when it was sent.
            assistantHistoryService.save(request, response, username, new Date());
        } catch (RuntimeException e) {
            // Unchecked failures, the status-bearing ones among them, reach the client unchanged.
            throw e;
        } catch (Exception e) {
            // Any checked failure is rethrown as one RuntimeException with the cause attached.
            throw new RuntimeException("Failed to process assistant request", e);
        }
    }
}
