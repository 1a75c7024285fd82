/*
 * REST endpoint for the input form. A POST to check_credentials with the API URL and OAuth token
 * logs in once through the client factory. Callers must be authenticated and hold inputs:create. A
 * successful login returns {"result":"valid"}, and a refused or failing one returns a 400 with the
 * failure message.
 */
package org.zennoren.enterprise.integrations.symantecses.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.enterprise.integrations.symantecses.external.SymantecSESClientFactory;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks the OAuth client token of a Symantec Endpoint Security client application.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/symantecses")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SymantecSESResource extends RestResource implements PluginRestResource {
    private final SymantecSESClientFactory clientFactory;

    @Inject
    public SymantecSESResource(SymantecSESClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        return clientFactory.checkCredentials(request.apiBaseUrl(), request.oauthToken());
    }

    /**
     * Its JSON keys match the transport's configuration keys api_base_url and oauth_token. An
     * empty or missing URL falls back to the default API URL.
     */
    public record CredentialsRequest(@JsonProperty("api_base_url") String apiBaseUrl,
                                     @JsonProperty("oauth_token") String oauthToken) {
    }
}
