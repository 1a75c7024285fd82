/*
 * Lets the input form test AWS settings before an input is saved. A POST with region, endpoint,
 * keys and queue URL builds a SecurityLakeClient, asks it for the queue's attributes, then closes
 * it. Success returns a fixed JSON result, and any runtime failure becomes a 400 response that
 * carries the failure message.
 */
package org.zennoren.enterprise.integrations.awssecuritylake.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.ws.rs.BadRequestException;
import org.zennoren.enterprise.integrations.awssecuritylake.external.SecurityLakeClient;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks that the Security Lake subscriber queue can be read with the given credentials.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/awssecuritylake")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SecurityLakeResource extends RestResource implements PluginRestResource {
    private final ObjectMapper objectMapper;

    @Inject
    public SecurityLakeResource(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        // Exceptions thrown while the client is built, such as a malformed endpoint URI, also
        // reach the catch below, and the client is closed whether or not the check passes. A blank
        // access key makes the client use the server's default AWS credential chain instead of
        // keys from the request.
        try (SecurityLakeClient client = new SecurityLakeClient(objectMapper, request.region(), request.endpoint(), request.accessKey(),
                request.secretKey(), request.queueUrl())) {
            client.checkAccess();
        } catch (RuntimeException e) {
            throw new BadRequestException("Cannot read the queue: " + e.getMessage());
        }
        return "{\"result\":\"valid\"}";
    }

    /**
     * JSON body of the check, with snake_case names mapped onto the client's constructor
     * arguments; a missing region or endpoint is left to the client's fallbacks.
     */
    public record CredentialsRequest(@JsonProperty("aws_region") String region,
                                     @JsonProperty("aws_endpoint") String endpoint,
                                     @JsonProperty("aws_access_key") String accessKey,
                                     @JsonProperty("aws_secret_key") String secretKey,
                                     @JsonProperty("sqs_queue_url") String queueUrl) {
    }
}
