/*
 * Offers an authenticated REST endpoint that checks a Defender tenant's application credentials
 * before an input is created. The JSON body is bound to CredentialsRequest, the deployment type is
 * turned into an MSDeploymentType, and the check and its result string come from
 * DefenderClientFactory.
 */
package org.zennoren.enterprise.integrations.microsoftdefender.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.enterprise.integrations.microsoftdefender.external.DefenderClientFactory;
import org.zennoren.plugins.securityapp.asset.sources.client.MSDeploymentType;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks the application credentials of a Microsoft Defender for Endpoint tenant.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/microsoftdefender")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DefenderResource extends RestResource implements PluginRestResource {
    /**
     * Shared with DefenderTransport through injection, so the check goes through the same client
     * factory that the input uses.
     */
    private final DefenderClientFactory clientFactory;

    @Inject
    public DefenderResource(DefenderClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Needs the inputs:create permission and writes no audit event, since it changes nothing.
     */
    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) throws java.net.MalformedURLException {
        // As in DefenderTransport.poll, a null or blank deployment type becomes GLOBAL, and any
        // other name must match a constant exactly or valueOf throws IllegalArgumentException; the
        // tenant, client and secret are passed on unchanged.
        return clientFactory.checkCredentials(request.tenantId(), request.clientId(), request.clientSecret(),
                MSDeploymentType.valueOf(request.deploymentType() == null || request.deploymentType().trim().isEmpty() ? "GLOBAL" : request.deploymentType()));
    }

    /**
     * Binds the snake_case JSON keys to components; a key left out of the body arrives as null.
     */
    public record CredentialsRequest(@JsonProperty("tenant_id") String tenantId,
                                     @JsonProperty("client_id") String clientId,
                                     @JsonProperty("client_secret") String clientSecret,
                                     @JsonProperty("deployment_type") String deploymentType) {
    }
}
