/*
 * Serves two REST calls for authenticated users. One takes a posted base URL and connected-app
 * credentials and has SalesforceClientFactory try to obtain a token. The other lists every
 * SalesforceContentType as value and label pairs for the input form.
 */
package org.zennoren.enterprise.integrations.salesforce.api;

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
import org.zennoren.enterprise.integrations.salesforce.external.SalesforceClientFactory;
import org.zennoren.enterprise.integrations.salesforce.external.model.SalesforceContentType;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks the client credentials of a Salesforce connected app and lists the event types a Salesforce input can read.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/salesforce")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SalesforceResource extends RestResource implements PluginRestResource {
    private final SalesforceClientFactory clientFactory;

    @Inject
    public SalesforceResource(SalesforceClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        // Returns the factory's valid-result JSON text on success. A refusal or an unreachable org
        // comes back as a 400 raised by the factory.
        return clientFactory.checkCredentials(request.baseUrl(), request.clientId(), request.clientSecret());
    }

    @GET
    @Path("/content_types")
    @RequiresPermissions("inputs:read")
    public List<Map<String, String>> contentTypes() {
        // Enum order is kept. The value is the apiString that the transport matches event types
        // against, and the label is the display text.
        return Arrays.stream(SalesforceContentType.values())
                .map(type -> Map.of("value", type.apiString(), "label", type.displayString()))
                .toList();
    }

    /**
     * The JsonProperty names bind the request body's snake_case keys to these components.
     */
    public record CredentialsRequest(@JsonProperty("salesforce_base_url") String baseUrl,
                                     @JsonProperty("salesforce_client_id") String clientId,
                                     @JsonProperty("salesforce_client_secret") String clientSecret) {
    }
}
