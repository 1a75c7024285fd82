/*
 * REST endpoints used when setting up an Office 365 input. One endpoint takes posted credentials
 * and answers whether a token can be obtained and the General subscription started. The other
 * lists the content types with their API names and labels. Both require an authenticated user,
 * keep no state of their own, and delegate to O365ClientFactory or to the O365ContentType enum.
 */
package org.zennoren.enterprise.integrations.office365.api;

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
import org.zennoren.enterprise.integrations.office365.external.O365ClientFactory;
import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks the application credentials of an Office 365 tenant and lists the content types an Office 365 input can read.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/office365")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class O365Resource extends RestResource implements PluginRestResource {
    private final O365ClientFactory clientFactory;

    @Inject
    public O365Resource(O365ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Needs inputs:create because it makes a live sign-in and a subscription call; a failure
     * reaches the caller as a 400, through the BadRequestException the factory throws.
     */
    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        // Null or blank URLs in the request fall back to the factory defaults, the same as for a
        // running input.
        return clientFactory.checkCredentials(request.apiBaseUrl(), request.loginUrl(), request.tenantId(), request.clientId(), request.clientSecret());
    }

    @GET
    @Path("/content_types")
    @RequiresPermissions("inputs:read")
    public List<Map<String, String>> contentTypes() {
        // Listed in enum declaration order; value is the apiString, the same name the transport is
        // given for each type when it reads the log types setting.
        return Arrays.stream(O365ContentType.values())
                .map(type -> Map.of("value", type.apiString(), "label", type.displayString()))
                .toList();
    }

    /**
     * Bound from snake_case JSON keys that are the same as the transport's configuration keys.
     */
    public record CredentialsRequest(@JsonProperty("tenant_id") String tenantId,
                                     @JsonProperty("client_id") String clientId,
                                     @JsonProperty("client_secret") String clientSecret,
                                     @JsonProperty("api_base_url") String apiBaseUrl,
                                     @JsonProperty("login_url") String loginUrl) {
    }
}
