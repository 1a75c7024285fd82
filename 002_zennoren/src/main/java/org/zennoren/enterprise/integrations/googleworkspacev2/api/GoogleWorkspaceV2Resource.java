/*
 * REST endpoints that back the setup of a Google Workspace input. One endpoint checks a service
 * account key by trying to build credentials from it. The other returns the selectable
 * applications from GoogleWorkspaceV2LogType as value/label pairs. Every call needs an
 * authenticated caller: the check needs inputs:create and the listing needs inputs:read. The key
 * is encrypted with EncryptedValueService before it reaches GoogleCredentialsFactory.
 */
package org.zennoren.enterprise.integrations.googleworkspacev2.api;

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
import jakarta.ws.rs.BadRequestException;
import org.graylog2.security.encryption.EncryptedValueService;
import org.zennoren.enterprise.integrations.google.common.GoogleCredentialsFactory;
import org.zennoren.enterprise.integrations.googleworkspacev2.external.model.GoogleWorkspaceV2LogType;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks a Google Workspace service account key and lists the applications a Google Workspace input can read.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/googleworkspacev2")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GoogleWorkspaceV2Resource extends RestResource implements PluginRestResource {
    private final GoogleCredentialsFactory credentialsFactory;
    private final EncryptedValueService encryptedValueService;

    @Inject
    public GoogleWorkspaceV2Resource(GoogleCredentialsFactory credentialsFactory, EncryptedValueService encryptedValueService) {
        this.credentialsFactory = credentialsFactory;
        this.encryptedValueService = encryptedValueService;
    }

    /**
     * Any exception while building the credentials, of whatever type, becomes a 400 whose text
     * carries the underlying message. On success the method returns a fixed, hand-written JSON
     * string.
     */
    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        try {
            // Null is passed as the path, so the factory works from the key alone. The returned
            // credentials are discarded; only whether an exception is thrown matters.
            credentialsFactory.forPathOrKey(null, encryptedValueService.encrypt(request.serviceAccountKey()));
        } catch (Exception e) {
            throw new BadRequestException("Invalid service account key: " + e.getMessage());
        }
        return "{\"result\":\"valid\"}";
    }

    /**
     * The list keeps enum declaration order. value is the API name the client puts in the request
     * path, and label is the text shown to people.
     */
    @GET
    @Path("/log_types")
    @RequiresPermissions("inputs:read")
    public List<Map<String, String>> logTypes() {
        return Arrays.stream(GoogleWorkspaceV2LogType.values())
                .map(type -> Map.of("value", type.apiString(), "label", type.displayString()))
                .toList();
    }

    /**
     * Bound from the JSON field service_account_key. If that field is absent, serviceAccountKey
     * stays null and is passed on to encrypt as is.
     */
    public record CredentialsRequest(@JsonProperty("service_account_key") String serviceAccountKey) {
    }
}
