/*
 * REST endpoint that builds a short-lived S3 client from the posted settings. It lists at most one
 * key under the bucket and prefix, then answers valid or with a 400 error. It reads no objects and
 * keeps no state.
 */
package org.zennoren.enterprise.integrations.generics3.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import jakarta.ws.rs.BadRequestException;
import org.zennoren.enterprise.integrations.generics3.external.GenericS3Client;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks that an S3 bucket can be read with the given credentials.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/generics3")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GenericS3Resource extends RestResource implements PluginRestResource {

    @Inject
    public GenericS3Resource() {
    }

    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        // The client is created inside try-with-resources. Errors while building it, such as a bad
        // region or endpoint URI, reach the same catch, and the client is closed on every path.
        try (GenericS3Client client = new GenericS3Client(request.region(), request.endpoint(), request.accessKey(), request.secretKey(),
                request.bucket(), request.prefix())) {
            client.checkAccess();
        } catch (RuntimeException e) {
            // Any runtime failure, from refused credentials to a missing bucket, becomes a 400
            // that carries the S3 error text.
            throw new BadRequestException("Cannot read the bucket: " + e.getMessage());
        }
        return "{\"result\":\"valid\"}";
    }

    /**
     * The JSON names match the transport's configuration keys, so the form values can be posted
     * unchanged.
     */
    public record CredentialsRequest(@JsonProperty("aws_region") String region,
                                     @JsonProperty("s3_endpoint") String endpoint,
                                     @JsonProperty("aws_access_key") String accessKey,
                                     @JsonProperty("aws_secret_key") String secretKey,
                                     @JsonProperty("s3_bucket") String bucket,
                                     @JsonProperty("s3_prefix") String prefix) {
    }
}
