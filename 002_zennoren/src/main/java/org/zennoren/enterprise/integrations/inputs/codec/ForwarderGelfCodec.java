/*
 * Builds a Message from a GELF JSON document in four steps. First it rejects anything that is not
 * an object with a non-null short_message. Then it derives the timestamp, creates the message from
 * short_message and host, and copies full_message plus each underscore field with the underscore
 * stripped. decode wraps decodeGelf and turns any failure into a logged null. ForwarderCodec calls
 * decodeGelf directly and handles the exceptions itself.
 */
package org.zennoren.enterprise.integrations.inputs.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes the GELF document that a forwarder output sends as its payload: host, short_message,
 * full_message and the timestamp in seconds, every other field with a leading underscore.
 */
public class ForwarderGelfCodec extends AbstractCodec {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderGelfCodec.class);
    public static final String NAME = "forwarder-gelf";

    private final ObjectMapper objectMapper;
    private final MessageFactory messageFactory;

    @Inject
    public ForwarderGelfCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration);
        this.objectMapper = objectMapper;
        this.messageFactory = messageFactory;
    }

    @Override
    public Message decode(RawMessage rawMessage) {
        try {
            return decodeGelf(rawMessage.getPayload());
        } catch (IOException | RuntimeException e) {
            LOG.error("Couldn't decode forwarded GELF payload", e);
            return null;
        }
    }

    Message decodeGelf(byte[] payload) throws IOException {
        final JsonNode gelf = objectMapper.readTree(payload);
        // A null tree, an array, a scalar, or an object whose short_message is missing or null all
        // end in the same IOException.
        if (gelf == null || !gelf.isObject() || !gelf.hasNonNull("short_message")) {
            throw new IOException("Not a GELF document: short_message is missing");
        }
        // The timestamp is seconds with a fraction; moving the decimal point three places gives
        // milliseconds, truncated. For example, 12.3456 becomes 12345.6 and then 12345 ms. Without
        // a timestamp, the message gets the decode time in UTC.
        final DateTime timestamp = gelf.hasNonNull("timestamp")
                ? new DateTime(gelf.get("timestamp").decimalValue().movePointRight(3).longValue(), DateTimeZone.UTC)
                : DateTime.now(DateTimeZone.UTC);
        final Message message = messageFactory.createMessage(gelf.get("short_message").asText(),
                gelf.hasNonNull("host") ? gelf.get("host").asText() : "unknown", timestamp);
        if (gelf.hasNonNull("full_message")) {
            message.addField(Message.FIELD_FULL_MESSAGE, gelf.get("full_message").asText());
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = gelf.fields(); it.hasNext(); ) {
            final Map.Entry<String, JsonNode> field = it.next();
            // Copies each key that starts with an underscore, minus the underscore, so _user_id
            // becomes user_id. A key that is only "_" is skipped because stripping it would leave
            // an empty name. Keys without an underscore, such as host or timestamp, are not copied
            // again here.
            if (field.getKey().startsWith("_") && field.getKey().length() > 1) {
                message.addField(field.getKey().substring(1), value(field.getValue()));
            }
        }
        return message;
    }

    /**
     * The order of the checks matters. isInt comes before isIntegralNumber, so small integers stay
     * Integer and larger ones, such as 3000000000, become Long. Other numbers become Double.
     * Arrays and objects are turned into Java lists and maps through the ObjectMapper.
     */
    private Object value(JsonNode node) {
        if (node.isTextual()) {
            return node.asText();
        }
        if (node.isInt()) {
            return node.intValue();
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.doubleValue();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        // An explicit JSON null is passed on as a null field value.
        if (node.isNull()) {
            return null;
        }
        return objectMapper.convertValue(node, Object.class);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<ForwarderGelfCodec> {
        @Override
        ForwarderGelfCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
    }
}
