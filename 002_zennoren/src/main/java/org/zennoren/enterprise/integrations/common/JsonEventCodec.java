/*
 * Decodes one JSON event payload into a message and flattens the event's values into prefixed
 * snake_case fields. decodeSafe parses the payload once and then asks the subclass hooks for the
 * summary, the source and the time. addFields walks the tree. Only the store_full_message setting
 * changes the output.
 */
package org.zennoren.enterprise.integrations.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.failure.InputProcessingException;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;

/**
 * Decodes one JSON event of an integration's API. Its values become fields named with the
 * integration's prefix and the snake_case path of the value (nested objects joined by "_"; arrays
 * kept as JSON text). The subclass names the summary, source and time of the event.
 */
public abstract class JsonEventCodec extends AbstractCodec {
    /**
     * Setting key that Config offers and decodeSafe reads; it is off by default.
     */
    public static final String CK_STORE_FULL_MESSAGE = "store_full_message";

    /**
     * Parses payloads and is open to subclasses.
     */
    protected final ObjectMapper objectMapper;
    private final MessageFactory messageFactory;

    protected JsonEventCodec(Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration);
        this.objectMapper = objectMapper;
        this.messageFactory = messageFactory;
    }

    /** Field name prefix, e.g. "defender_". */
    protected abstract String fieldPrefix();

    protected abstract String summary(JsonNode event);

    protected abstract String source(JsonNode event);

    /** The event's time; null takes the time the raw message was read. */
    protected abstract DateTime timestamp(JsonNode event);

    /**
     * Always returns a present Optional or throws; it never returns empty.
     */
    @Override
    public Optional<Message> decodeSafe(@Nonnull RawMessage rawMessage) {
        try {
            // A payload that is not JSON throws here. Like any failure in the hooks below, it is
            // rethrown as InputProcessingException with the payload text.
            final JsonNode event = objectMapper.readTree(rawMessage.getPayload());
            final DateTime timestamp = timestamp(event);
            final Message message = messageFactory.createMessage(summary(event), source(event),
                    timestamp == null ? rawMessage.getTimestamp() : timestamp);
            // The fields are added after the message is created, so a field may land beside the
            // summary and source that the message was created with.
            addFields(message, fieldPrefix(), event);
            // A raw message with no source nodes keeps the message's default input id; otherwise
            // the first node's input id is used.
            if (!rawMessage.getSourceNodes().isEmpty()) {
                message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);
            }
            if (configuration.getBoolean(CK_STORE_FULL_MESSAGE)) {
                message.addField(Message.FIELD_FULL_MESSAGE, new String(rawMessage.getPayload(), charset));
            }
            return Optional.of(message);
        } catch (Exception e) {
            // Decodes the payload with the codec's charset so the failure record shows the event
            // as text.
            throw InputProcessingException.create("Could not deserialize " + getName() + " event.", e, rawMessage,
                    new String(rawMessage.getPayload(), charset));
        }
    }

    /**
     * Walks one object level. For example,
     * {"alertId":"a1","device":{"osName":"Win"},"tags":["x"],"score":5,"gone":null} with prefix
     * "defender_" gives defender_alert_id="a1", defender_device_os_name="Win",
     * defender_tags="[\"x\"]" and defender_score=5, and skips gone. A node that is not an object
     * has no fields, so a top-level array adds none.
     */
    private static void addFields(Message message, String prefix, JsonNode node) {
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            final Map.Entry<String, JsonNode> entry = it.next();
            final String name = prefix + snakeCase(entry.getKey());
            final JsonNode value = entry.getValue();
            // Nested keys extend the already snake-cased name plus "_", so every depth shares one
            // flat namespace.
            if (value.isObject()) {
                addFields(message, name + "_", value);
            } else if (value.isArray()) {
                message.addField(name, value.toString());
            } else if (value.isNumber()) {
                message.addField(name, value.numberValue());
            } else if (value.isBoolean()) {
                message.addField(name, value.booleanValue());
            } else if (!value.isNull()) {
                message.addField(name, value.asText());
            }
        }
    }

    /** "alertCreationTime" and "alert-creation time" both become "alert_creation_time". */
    public static String snakeCase(String name) {
        // The first pass splits only a lower-case letter or digit followed by a capital.
        // "IPAddress" therefore becomes "ipaddress", and "@timestamp" becomes "_timestamp" because
        // a leading run of other characters turns into "_".
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("[^A-Za-z0-9]+", "_").toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Reads a JSON Pointer such as "/event/Hostname". A missing or null value, or one whose text
     * is empty, gives the fallback. Objects and arrays give empty text, so they fall back too.
     */
    protected static String text(JsonNode event, String pointer, String fallback) {
        final JsonNode value = event.at(pointer);
        return value.isMissingNode() || value.isNull() || value.asText().isEmpty() ? fallback : value.asText();
    }

    /**
     * Returns null for a missing or null value, so decodeSafe uses the raw message's time.
     */
    protected static DateTime time(JsonNode event, String pointer) {
        final JsonNode value = event.at(pointer);
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        // A number is read as epoch milliseconds. Text is parsed as ISO 8601 and shifted to UTC,
        // and unparseable text throws.
        return value.isNumber() ? new DateTime(value.asLong(), org.joda.time.DateTimeZone.UTC)
                : DateTime.parse(value.asText()).withZone(org.joda.time.DateTimeZone.UTC);
    }

    /**
     * Subclasses inherit the single store_full_message checkbox.
     */
    public abstract static class Config extends AbstractCodec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            request.addField(new BooleanField(CK_STORE_FULL_MESSAGE, "Store full message?", false,
                    "Store the whole event JSON as full_message?"));
            return request;
        }
    }
}
