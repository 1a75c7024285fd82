/*
 * Connects one input to an Event Hubs processor. start builds a client from the input's connection
 * string, hub and consumer group, with a MongoDB checkpoint store keyed by the input id, and
 * routes every event to process. process splits the event body, hands each piece to the input as a
 * raw message and then checkpoints, so a restart resumes after the last event that was fully
 * handed on. stop ends the client, and errors the client reports mark the input as failing.
 */
package org.zennoren.enterprise.integrations.azure.external;

import com.azure.messaging.eventhubs.EventProcessorClient;
import com.azure.messaging.eventhubs.EventProcessorClientBuilder;
import com.azure.messaging.eventhubs.models.EventContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.zennoren.enterprise.integrations.azure.external.model.AzureContentType;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.journal.RawMessage;

/**
 * Runs an Event Hubs event processor for one Azure input: each event is split by the input's
 * content type into messages for the input, then its partition is checkpointed.
 */
public class AzureLogsProcessor {
    public static final String CK_CONNECTION_STRING = "connection_string";
    public static final String CK_EVENT_HUB_NAME = "event_hub_name";
    public static final String CK_CONSUMER_GROUP = "consumer_group";
    public static final String CK_CONTENT_TYPES = "content_types";

    private final ObjectMapper objectMapper;
    private final AzureCheckpointStore.Factory checkpointStoreFactory;
    private final MessageInput input;
    /**
     * Read once in the constructor, so a changed content type only takes effect in a new
     * processor.
     */
    private final AzureContentType contentType;
    private EventProcessorClient client;

    @Inject
    public AzureLogsProcessor(ObjectMapper objectMapper, AzureCheckpointStore.Factory checkpointStoreFactory,
                              @Assisted MessageInput input) {
        this.objectMapper = objectMapper;
        this.checkpointStoreFactory = checkpointStoreFactory;
        this.input = input;
        this.contentType = AzureContentType.fromString(input.getConfiguration().getString(CK_CONTENT_TYPES));
    }

    public void start() {
        final Configuration configuration = input.getConfiguration();
        client = new EventProcessorClientBuilder()
                .connectionString(configuration.getString(CK_CONNECTION_STRING), configuration.getString(CK_EVENT_HUB_NAME))
                .consumerGroup(configuration.getString(CK_CONSUMER_GROUP, "$Default"))
                .checkpointStore(checkpointStoreFactory.create(input.getId()))
                .processEvent(this::process)
                .processError(error -> input.getFailureRecorder().setFailing(getClass(),
                        "Event Hubs error on partition " + error.getPartitionContext().getPartitionId() + ": "
                                + error.getThrowable().getMessage(), error.getThrowable()))
                .buildEventProcessorClient();
        client.start();
    }

    public void stop() {
        if (client != null) {
            client.stop();
        }
    }

    private void process(EventContext context) {
        try {
            // The checkpoint is written only after every piece of the event has been passed on. If
            // splitting throws, this event's position is not recorded and the input is marked
            // failing.
            for (String message : split(context.getEventData().getBodyAsString())) {
                input.processRawMessage(new RawMessage(message.getBytes(StandardCharsets.UTF_8)));
            }
            context.updateCheckpoint();
            // A successful event clears a failing state that an earlier error set.
            input.getFailureRecorder().setRunning();
        } catch (IOException e) {
            input.getFailureRecorder().setFailing(getClass(), "Could not split an Event Hubs event: " + e.getMessage(), e);
        }
    }

    /** The messages one event body holds, as the content type says. */
    public List<String> split(String body) throws IOException {
        final List<String> messages = new ArrayList<>();
        switch (contentType) {
            case TEXT -> messages.add(body);
            // Blank lines are dropped: a body of a, an empty line and b gives two messages.
            case TEXT_BATCH, GELF_BATCH -> body.lines().filter(line -> !line.isBlank()).forEach(messages::add);
            // Text elements become their plain value and other elements their JSON, so ["x",
            // {"a":1}] gives x and {"a":1}.
            case JSON_ARRAY -> objectMapper.readTree(body).forEach(node -> messages.add(node.isTextual() ? node.asText() : node.toString()));
            case AZURE_SERVICES -> {
                final JsonNode node = objectMapper.readTree(body);
                // Azure diagnostic bodies carry a records array, and each record becomes one
                // message; a body without that array is passed on whole as JSON.
                if (node.has("records")) {
                    node.get("records").forEach(record -> messages.add(record.toString()));
                } else {
                    messages.add(node.toString());
                }
            }
        }
        return messages;
    }

    public interface Factory {
        AzureLogsProcessor create(MessageInput input);
    }
}
