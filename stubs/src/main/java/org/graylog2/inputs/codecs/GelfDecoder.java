// Stand-in for the host server's GELF decoder: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs.codecs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.graylog2.inputs.codecs.gelf.GELFBulkDroppedMsgService;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

/** Decodes one GELF JSON document: short_message, host, timestamp and the "_" fields. */
public class GelfDecoder {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final MessageFactory messageFactory;
    private final long maxSize;
    private final Charset charset;
    private final GELFBulkDroppedMsgService droppedMsgService;

    public GelfDecoder(MessageFactory messageFactory, long maxSize, Charset charset, GELFBulkDroppedMsgService droppedMsgService) {
        this.messageFactory = messageFactory;
        this.maxSize = maxSize;
        this.charset = charset;
        this.droppedMsgService = droppedMsgService;
    }

    public Optional<Message> decode(RawMessage rawMessage) {
        if (rawMessage.getPayload().length > maxSize) {
            droppedMsgService.handleDroppedMsgOccurrence("GELF message larger than " + maxSize + " bytes");
            return Optional.empty();
        }
        final JsonNode node;
        try {
            node = MAPPER.readTree(new String(rawMessage.getPayload(), charset));
        } catch (IOException e) {
            throw new IllegalStateException("Invalid GELF JSON", e);
        }
        final DateTime timestamp = node.hasNonNull("timestamp")
                ? new DateTime((long) (node.get("timestamp").asDouble() * 1000), DateTimeZone.UTC)
                : rawMessage.getTimestamp();
        final Message message = messageFactory.createMessage(node.path("short_message").asText(),
                node.path("host").asText(), timestamp);
        if (node.hasNonNull("full_message")) {
            message.addField(Message.FIELD_FULL_MESSAGE, node.get("full_message").asText());
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            final Map.Entry<String, JsonNode> field = it.next();
            if (field.getKey().startsWith("_") && field.getKey().length() > 1 && !"_id".equals(field.getKey())) {
                final JsonNode value = field.getValue();
                message.addField(field.getKey().substring(1), value.isNumber() ? value.numberValue() : value.asText());
            }
        }
        return Optional.of(message);
    }
}
