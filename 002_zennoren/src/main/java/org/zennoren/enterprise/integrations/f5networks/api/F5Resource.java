/*
 * Serves two REST endpoints for setting up an F5 input. One passes the submitted connection
 * details to F5ClientFactory and returns its answer unchanged. The other lists every F5ContentType
 * as a value/label pair.
 */
package org.zennoren.enterprise.integrations.f5networks.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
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
import org.zennoren.enterprise.integrations.f5networks.external.F5ClientFactory;
import org.zennoren.enterprise.integrations.f5networks.external.model.F5ContentType;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/** Checks F5 BIG-IP credentials and lists the log types an F5 input can read. */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/f5networks")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class F5Resource extends RestResource implements PluginRestResource {
    private final F5ClientFactory clientFactory;

    @Inject
    public F5Resource(F5ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        // checkCredentials takes user name, password and IP in that order, unlike getClient in
        // F5Transport, which takes the IP first. disableTlsCheck is a string: 'true' in any letter
        // case gives true, while null or any other text gives false.
        return clientFactory.checkCredentials(request.userName(), request.password(), request.managementIp(), Boolean.parseBoolean(request.disableTlsCheck()));
    }

    @GET
    @Path("/content_types")
    @RequiresPermissions("inputs:read")
    public List<Map<String, String>> contentTypes() {
        // Each value is an API string that F5Transport.contentTypes matches against the saved
        // setting. Map.of rejects nulls, so every type needs both strings. The order follows the
        // enum.
        return Arrays.stream(F5ContentType.values())
                .map(type -> Map.of("value", type.apiString(), "label", type.displayString()))
                .toList();
    }

    public record CredentialsRequest(@JsonProperty("management_ip") @NotBlank String managementIp,
                                     @JsonProperty("user_name") @NotBlank String userName,
                                     @JsonProperty("password") @NotBlank String password,
                                     @JsonProperty("disable_tls_check") String disableTlsCheck) {
    }
}
