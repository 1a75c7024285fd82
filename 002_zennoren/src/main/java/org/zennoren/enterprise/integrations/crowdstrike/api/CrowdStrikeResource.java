/*
 * Exposes one authenticated REST endpoint that takes a client id, secret and API base URL as JSON
 * and hands them straight to the injected client factory, whose returned string becomes the
 * response body. The resource keeps no state beyond that factory, and any exception the factory
 * throws propagates out of the method unhandled.
 */
package org.zennoren.enterprise.integrations.crowdstrike.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.enterprise.integrations.crowdstrike.external.CrowdStrikeClientFactory;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks the credentials of a CrowdStrike API client.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/crowdstrike")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CrowdStrikeResource extends RestResource implements PluginRestResource {
    private final CrowdStrikeClientFactory clientFactory;

    @Inject
    public CrowdStrikeResource(CrowdStrikeClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Callers need the inputs:create permission on top of authentication. Nothing is validated
     * here, so missing JSON fields reach the factory as null.
     */
    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) throws Exception {
        return clientFactory.checkCredentials(request.clientId(), request.clientSecret(), request.apiBaseUrl());
    }

    /**
     * Binds the snake_case JSON keys client_id, client_secret and api_base_url to the record's
     * components; an absent key leaves its component null.
     */
    public record CredentialsRequest(@JsonProperty("client_id") String clientId,
                                     @JsonProperty("client_secret") String clientSecret,
                                     @JsonProperty("api_base_url") String apiBaseUrl) {
    }
}
