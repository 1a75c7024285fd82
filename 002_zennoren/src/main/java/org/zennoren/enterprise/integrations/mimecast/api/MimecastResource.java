/*
 * Serves two JSON endpoints for setting up a Mimecast input. The first posts API 1.0 keys and
 * hands them unchanged to MimecastClientFactory.checkCredentials, then returns that method's
 * string reply as is. The second lists every MimecastContentType as a value/label pair for a
 * selection list. Both need an authenticated caller, with inputs:create and inputs:read permission
 * respectively.
 */
package org.zennoren.enterprise.integrations.mimecast.api;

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
import org.zennoren.enterprise.integrations.mimecast.external.MimecastClientFactory;
import org.zennoren.enterprise.integrations.mimecast.external.model.MimecastContentType;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks the keys of a Mimecast API 1.0 application and lists the log types a Mimecast input can read.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/mimecast")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class MimecastResource extends RestResource implements PluginRestResource {
    /**
     * Injected once and kept for the life of the resource; every credential check goes through it.
     */
    private final MimecastClientFactory clientFactory;

    @Inject
    public MimecastResource(MimecastClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) throws Exception {
        // Fields missing from the JSON body arrive as null and are passed on as they are; any
        // exception from the factory propagates to the caller.
        return clientFactory.checkCredentials(request.baseUrl(), request.accessKey(), request.secretKey(), request.appId(), request.appKey());
    }

    @GET
    @Path("/content_types")
    @RequiresPermissions("inputs:read")
    public List<Map<String, String>> contentTypes() {
        // Yields one map per constant in declaration order, e.g. TTP_URL becomes value "ttp_url"
        // and label "TTP Url".
        return Arrays.stream(MimecastContentType.values())
                .map(type -> Map.of("value", type.logValue(), "label", type.displayString()))
                .toList();
    }

    /**
     * JSON body of the credential check; the snake_case names are the keys a client must send.
     */
    public record CredentialsRequest(@JsonProperty("base_url") String baseUrl,
                                     @JsonProperty("access_key") String accessKey,
                                     @JsonProperty("secret_key") String secretKey,
                                     @JsonProperty("app_id") String appId,
                                     @JsonProperty("app_key") String appKey) {
    }
}
