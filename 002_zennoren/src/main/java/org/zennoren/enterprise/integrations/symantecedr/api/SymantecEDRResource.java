/*
 * Offers one endpoint that tests a Symantec EDR OAuth client before an input is saved. It requires
 * input-create permission, makes no audit entry, and passes the request's fields to
 * SymantecEDRClientFactory.checkCredentials.
 */
package org.zennoren.enterprise.integrations.symantecedr.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.enterprise.integrations.symantecedr.external.SymantecEDRClientFactory;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks the OAuth client of a Symantec EDR appliance.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/symantecedr")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SymantecEDRResource extends RestResource implements PluginRestResource {
    private final SymantecEDRClientFactory clientFactory;

    @Inject
    public SymantecEDRResource(SymantecEDRClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        // disable_tls_check arrives as a string. Boolean.parseBoolean reads true in any letter
        // case as true, and anything else, null included, as false.
        return clientFactory.checkCredentials(request.managementUrl(), request.clientId(), request.clientSecret(), Boolean.parseBoolean(request.disableTlsCheck()));
    }

    /**
     * JSON body of the check; its property names are the same keys the transport reads from its
     * configuration.
     */
    public record CredentialsRequest(@JsonProperty("management_url") String managementUrl,
                                     @JsonProperty("client_id") String clientId,
                                     @JsonProperty("client_secret") String clientSecret,
                                     @JsonProperty("disable_tls_check") String disableTlsCheck) {
    }
}
