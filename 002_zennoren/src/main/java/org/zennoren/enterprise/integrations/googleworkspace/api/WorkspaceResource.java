/*
 * Exposes two authenticated endpoints under the googleworkspace plugin path. The POST check builds
 * a Workspace client from the submitted account, admin user, client ID and key, then fetches the
 * last minute of login activity as a probe. Any exception becomes a 400 response carrying its
 * message, and success returns a fixed JSON string. The GET lists every WorkspaceLogType as a
 * value and label pair.
 */
package org.zennoren.enterprise.integrations.googleworkspace.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import jakarta.ws.rs.BadRequestException;
import org.graylog2.plugin.Tools;
import org.graylog2.security.encryption.EncryptedValueService;
import org.zennoren.enterprise.integrations.googleworkspace.external.WorkspaceClientFactory;
import org.zennoren.enterprise.integrations.googleworkspace.external.model.WorkspaceLogType;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks a Google Workspace service account by reading one report, and lists the Workspace applications the input can read.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/googleworkspace")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class WorkspaceResource extends RestResource implements PluginRestResource {
    private final WorkspaceClientFactory clientFactory;
    private final EncryptedValueService encryptedValueService;

    @Inject
    public WorkspaceResource(WorkspaceClientFactory clientFactory, EncryptedValueService encryptedValueService) {
        this.clientFactory = clientFactory;
        this.encryptedValueService = encryptedValueService;
    }

    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        try {
            // The key is encrypted before use, the same form the transport reads, and the key path
            // is null, so only the submitted key is tried. The fetched logs are ignored; only
            // whether the call throws matters.
            clientFactory.getClient(request.accountId(), request.accountUser(), null,
                            encryptedValueService.encrypt(request.serviceAccountKey()), request.clientId())
                    .fetchLogs(WorkspaceLogType.LOGIN_ACTIVITY_LOGS, Tools.nowUTC().minusMinutes(1), Tools.nowUTC());
        } catch (Exception e) {
            // Every exception becomes a 400 with the exception's message, whatever its cause, so a
            // network error is also reported as invalid credentials.
            throw new BadRequestException("Invalid Google Workspace credentials: " + e.getMessage());
        }
        // Returned as a ready JSON text rather than a mapped object.
        return "{\"result\":\"valid\"}";
    }

    @GET
    @Path("/log_types")
    @RequiresPermissions("inputs:read")
    public List<Map<String, String>> logTypes() {
        // One map per constant, in declaration order. Its value is the apiString, which the
        // transport also passes to selected, and its label is the displayString.
        return Arrays.stream(WorkspaceLogType.values())
                .map(type -> Map.of("value", type.apiString(), "label", type.displayString()))
                .toList();
    }

    public record CredentialsRequest(@JsonProperty("account_id") String accountId,
                                     @JsonProperty("account_user") String accountUser,
                                     @JsonProperty("client_id") String clientId,
                                     @JsonProperty("service_account_key") String serviceAccountKey) {
    }
}
