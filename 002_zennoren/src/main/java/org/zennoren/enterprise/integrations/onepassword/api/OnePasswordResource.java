/*
 * Provides the REST calls a 1Password input's setup needs: checking a token against an Events API
 * endpoint, and listing the event types that can be selected. Both paths require an authenticated
 * user. Checking needs the inputs:create permission and listing needs inputs:read. The token check
 * is delegated to OnePasswordClientFactory, whose string result is returned unchanged, while the
 * type list is built from OnePasswordContentType alone, without any API call.
 */
package org.zennoren.enterprise.integrations.onepassword.api;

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
import org.zennoren.enterprise.integrations.onepassword.external.OnePasswordClientFactory;
import org.zennoren.enterprise.integrations.onepassword.external.model.OnePasswordContentType;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks a 1Password Events API token and lists the event types a 1Password input can read.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/onepassword")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class OnePasswordResource extends RestResource implements PluginRestResource {
    private final OnePasswordClientFactory clientFactory;

    @Inject
    public OnePasswordResource(OnePasswordClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Marked NoAuditEvent because only a check is made and nothing is created or changed.
     */
    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) throws java.io.IOException {
        // The posted api_token and endpoint are passed straight to the factory, and its
        // IOException propagates to the caller.
        return clientFactory.checkCredentials(request.apiToken(), request.endpoint());
    }

    @GET
    @Path("/content_types")
    @RequiresPermissions("inputs:read")
    public List<Map<String, String>> contentTypes() {
        // One {value, label} map per enum constant, in declaration order. value is the logValue
        // that the transport matches in its log_types setting, and label is for display.
        return Arrays.stream(OnePasswordContentType.values())
                .map(type -> Map.of("value", type.logValue(), "label", type.displayString()))
                .toList();
    }

    /**
     * JSON body of check_credentials; the snake_case api_token key maps to apiToken.
     */
    public record CredentialsRequest(@JsonProperty("api_token") String apiToken,
                                     @JsonProperty("endpoint") String endpoint) {
    }
}
