/*
 * Backs the GCP input's setup with two REST endpoints. checkCredentials builds a one-off client
 * from a project ID and a service account key, attaches a BigQuery service and lists the tables
 * visible for each log type. A client failure or any recorded failure becomes a 400. logTypes
 * returns every GCPLogType as a value/label pair.
 */
package org.zennoren.enterprise.integrations.gcp.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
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
import org.zennoren.enterprise.integrations.gcp.external.GCPClient;
import org.zennoren.enterprise.integrations.gcp.external.GCPClientFactory;
import org.zennoren.enterprise.integrations.gcp.external.model.GCPLogType;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.rest.resources.RestResource;

/** Checks GCP credentials by listing the log tables they can read, and lists the GCP log types. */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/gcp")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GCPResource extends RestResource implements PluginRestResource {
    private final GCPClientFactory clientFactory;
    private final BigQueryService.BigQueryServiceFactory bigQueryServiceFactory;
    private final EncryptedValueService encryptedValueService;

    @Inject
    public GCPResource(GCPClientFactory clientFactory, BigQueryService.BigQueryServiceFactory bigQueryServiceFactory,
                       EncryptedValueService encryptedValueService) {
        this.clientFactory = clientFactory;
        this.bigQueryServiceFactory = bigQueryServiceFactory;
        this.encryptedValueService = encryptedValueService;
    }

    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public Map<String, List<String>> checkCredentials(CredentialsRequest request) {
        // A fresh recorder per request holds failures from this check only, and it is examined
        // after the listing loop.
        final InputFailureRecorder recorder = new InputFailureRecorder();
        final GCPClient client;
        try {
            // Client ID and key path are passed as null. The key is encrypted first because
            // getClient takes it in the encrypted form that GCPTransport reads with
            // getEncryptedValue.
            client = clientFactory.getClient(request.projectId(), null, null,
                    encryptedValueService.encrypt(request.serviceAccountKey()), recorder, 1000);
        } catch (Exception e) {
            // Any exception from building the client becomes a 400 carrying the exception's
            // message.
            throw new BadRequestException("Invalid service account key: " + e.getMessage());
        }
        client.setBigQueryService(bigQueryServiceFactory.create(client.getCredentials(), request.projectId()));
        // LinkedHashMap keeps the JSON keys in enum order, and every type is listed.
        final Map<String, List<String>> tables = new java.util.LinkedHashMap<>();
        for (GCPLogType type : GCPLogType.values()) {
            tables.put(type.apiString(), client.listAvailableTables(type));
        }
        // This check runs only after every type was tried, so a failure does not stop the listing,
        // and only the last recorded failure is reported.
        if (recorder.isFailing()) {
            throw new BadRequestException(recorder.getLastFailure());
        }
        return tables;
    }

    @GET
    @Path("/log_types")
    @RequiresPermissions("inputs:read")
    public List<Map<String, String>> logTypes() {
        return Arrays.stream(GCPLogType.values())
                .map(type -> Map.of("value", type.apiString(), "label", type.displayString()))
                .toList();
    }

    /**
     * Unlike the F5 request, neither field carries a validation annotation, so a missing field
     * arrives as null.
     */
    public record CredentialsRequest(@JsonProperty("project_id") String projectId,
                                     @JsonProperty("service_account_key") String serviceAccountKey) {
    }
}
