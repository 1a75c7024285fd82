/*
 * Backs the Azure input form. One endpoint opens a consumer client with the submitted connection
 * string, hub and consumer group and fetches the hub's properties. The other lists the content
 * types as value and label pairs. A failed check becomes a 400 response with the failure message,
 * and a successful one returns a fixed JSON result.
 */
package org.zennoren.enterprise.integrations.azure.api;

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
import com.azure.messaging.eventhubs.EventHubClientBuilder;
import com.azure.messaging.eventhubs.EventHubConsumerClient;
import jakarta.ws.rs.BadRequestException;
import org.zennoren.enterprise.integrations.azure.external.model.AzureContentType;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Checks an Event Hubs connection string by reading the hub's properties, and lists the content types an Azure input understands.
 */
@RequiresAuthentication
@Path("/plugins/org.zennoren.enterprise.integrations/azure")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AzureLogsResource extends RestResource implements PluginRestResource {

    @Inject
    public AzureLogsResource() {
    }

    @POST
    @Path("/check_credentials")
    @RequiresPermissions("inputs:create")
    @NoAuditEvent("Only checks the credentials")
    public String checkCredentials(CredentialsRequest request) {
        // Errors thrown while the client is built also reach the catch below, and the client is
        // closed after the properties call either way. Only a null consumer group falls back to
        // $Default; an empty string is passed through as given.
        try (EventHubConsumerClient client = new EventHubClientBuilder()
                .connectionString(request.connectionString(), request.eventHubName())
                .consumerGroup(request.consumerGroup() == null ? "$Default" : request.consumerGroup())
                .buildConsumerClient()) {
            client.getEventHubProperties();
        } catch (RuntimeException e) {
            throw new BadRequestException("Cannot reach the Event Hub: " + e.getMessage());
        }
        return "{\"result\":\"valid\"}";
    }

    @GET
    @Path("/content_types")
    @RequiresPermissions("inputs:read")
    public List<Map<String, String>> contentTypes() {
        // There is one entry per enum constant, in declaration order; for example, AZURE_SERVICES
        // gives value AZURE_SERVICES with its display string as the label. Reading this list needs
        // only inputs:read.
        return Arrays.stream(AzureContentType.values())
                .map(type -> Map.of("value", type.name(), "label", type.displayString()))
                .toList();
    }

    public record CredentialsRequest(@JsonProperty("connection_string") String connectionString,
                                     @JsonProperty("event_hub_name") String eventHubName,
                                     @JsonProperty("consumer_group") String consumerGroup) {
    }
}
