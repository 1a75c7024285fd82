/*
 * REST endpoints for setting up a Mimecast input, both requiring an authenticated user plus the
 * permission named on each method. One checks a client id and secret by asking
 * MimecastV2ClientFactory for a token. The other lists every MimecastV2ContentType for the input's
 * log type choice.
 */
package org.zennoren.enterprise.integrations.mimecastv2.api;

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
import org.zennoren.enterprise.integrations.mimecastv2.external.MimecastV2ClientFactory;
import org.zennoren.enterprise.integrations.mimecastv2.external.model.MimecastV2ContentType;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks the credentials of a Mimecast API 2.0 application and lists the log types a Mimecast input can read.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/mimecastv2")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class MimecastV2Resource extends RestResource implements PluginRestResource {
    private final MimecastV2ClientFactory clientFactory;

    @Inject
    public MimecastV2Resource(MimecastV2ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Not audited. Returns the factory's valid-result string; when the check fails, the factory's
     * BadRequestException becomes a 400 response.
     */
    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        return clientFactory.checkCredentials(request.clientId(), request.clientSecret());
    }

    @GET
    @Path("/content_types")
    @RequiresPermissions("inputs:read")
    public List<Map<String, String>> contentTypes() {
        // Builds one map per constant in declaration order: value is logValue, the form the
        // log_types setting uses, and label is displayString.
        return Arrays.stream(MimecastV2ContentType.values())
                .map(type -> Map.of("value", type.logValue(), "label", type.displayString()))
                .toList();
    }

    /**
     * JSON body with snake_case keys. A missing key gives null, which is passed on to the factory
     * unchanged.
     */
    public record CredentialsRequest(@JsonProperty("client_id") String clientId,
                                     @JsonProperty("client_secret") String clientSecret) {
    }
}
