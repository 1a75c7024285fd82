/*
 * Serves one authenticated POST endpoint that checks a Google service account key for the Gmail
 * input. The endpoint takes the key from the JSON body and encrypts it with the server's
 * EncryptedValueService. It then passes the key to the Gmail client factory's credential check and
 * returns that check's string as the response body. Only callers holding the inputs:create
 * permission reach it.
 */
package org.zennoren.enterprise.integrations.gmail.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.graylog2.security.encryption.EncryptedValueService;
import org.zennoren.enterprise.integrations.gmail.external.GmailClientFactory;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks a Google service account key for the Gmail input.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/gmail")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GmailResource extends RestResource implements PluginRestResource {
    private final GmailClientFactory clientFactory;
    private final EncryptedValueService encryptedValueService;

    @Inject
    public GmailResource(GmailClientFactory clientFactory, EncryptedValueService encryptedValueService) {
        this.clientFactory = clientFactory;
        this.encryptedValueService = encryptedValueService;
    }

    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        // The factory receives the key in encrypted form, the same kind of value poll reads from
        // the input configuration, and a null key path, so only the submitted key is checked.
        return clientFactory.checkCredentials(null, encryptedValueService.encrypt(request.serviceAccountKey()));
    }

    /**
     * Maps the service_account_key field of the JSON request body.
     */
    public record CredentialsRequest(@JsonProperty("service_account_key") String serviceAccountKey) {
    }
}
