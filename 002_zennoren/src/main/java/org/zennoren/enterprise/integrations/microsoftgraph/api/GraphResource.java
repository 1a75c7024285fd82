/*
 * Offers two authenticated REST endpoints for setting up a Graph input: one checks a tenant's
 * application credentials through GraphClientFactory, and one lists the log types a Graph input
 * can read. The list comes from GraphContentType, the same enum that GraphTransport polls over.
 */
package org.zennoren.enterprise.integrations.microsoftgraph.api;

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
import org.zennoren.enterprise.integrations.microsoftgraph.external.GraphClientFactory;
import org.zennoren.enterprise.integrations.microsoftgraph.external.model.GraphContentType;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks the application credentials of a Microsoft Graph tenant and lists the logs a Graph input can read.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/microsoftgraph")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GraphResource extends RestResource implements PluginRestResource {
    /**
     * Shared with GraphTransport through injection, so the check uses the same client factory as
     * the input.
     */
    private final GraphClientFactory clientFactory;

    @Inject
    public GraphResource(GraphClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Needs inputs:create and writes no audit event, since it changes nothing.
     */
    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        // All five values are passed exactly as received, so a URL missing from the body reaches
        // the factory as null.
        return clientFactory.checkCredentials(request.graphUrl(), request.loginUrl(), request.tenantId(), request.clientId(), request.clientSecret());
    }

    /**
     * Read-only, so it needs only inputs:read.
     */
    @GET
    @Path("/content_types")
    @RequiresPermissions("inputs:read")
    public List<Map<String, String>> contentTypes() {
        // Gives one entry per constant in declaration order, such as {value: logValue, label:
        // displayString}; Map.of throws NullPointerException if either value is null, and the list
        // returned by toList cannot be modified.
        return Arrays.stream(GraphContentType.values())
                .map(type -> Map.of("value", type.logValue(), "label", type.displayString()))
                .toList();
    }

    /**
     * Binds the snake_case JSON keys to components; a key left out of the body arrives as null.
     */
    public record CredentialsRequest(@JsonProperty("tenant_id") String tenantId,
                                     @JsonProperty("client_id") String clientId,
                                     @JsonProperty("client_secret") String clientSecret,
                                     @JsonProperty("graph_url") String graphUrl,
                                     @JsonProperty("login_url") String loginUrl) {
    }
}
