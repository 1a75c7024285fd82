/*
 * Builds an ordered map of GELF keys from a Message and serializes it with the injected Jackson
 * mapper. The fixed keys come first, then every other field in the message's own order, each with
 * an underscore prefix.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.joda.time.DateTime;

/**
 * Sends the message as GELF 1.1: version, host (the source), short_message, full_message and the
 * timestamp in seconds; every other field as an additional field with a leading underscore.
 */
public class GelfTransformer extends AbstractOutputTransformer {
    public static final String NAME = "gelf";
    /**
     * These fields are either written under their GELF names or left out, and the final loop skips
     * them so none appears twice. The message id is left out entirely.
     */
    private static final Set<String> STANDARD_FIELDS = Set.of(Message.FIELD_MESSAGE, Message.FIELD_FULL_MESSAGE,
            Message.FIELD_SOURCE, Message.FIELD_TIMESTAMP, Message.FIELD_ID, "level");

    private final ObjectMapper objectMapper;

    @Inject
    public GelfTransformer(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getHumanName() {
        return "GELF";
    }

    @Override
    public String transform(Message message, Configuration configuration) throws Exception {
        final Map<String, Object> gelf = new LinkedHashMap<>();
        gelf.put("version", "1.1");
        gelf.put("host", message.getSource());
        gelf.put("short_message", message.getMessage());
        if (message.hasField(Message.FIELD_FULL_MESSAGE)) {
            gelf.put("full_message", message.getField(Message.FIELD_FULL_MESSAGE));
        }
        // A timestamp that is not a DateTime is left out of the output altogether.
        final Object timestamp = message.getField(Message.FIELD_TIMESTAMP);
        if (timestamp instanceof DateTime time) {
            // Converts milliseconds to fractional seconds; for example, 1,500 ms after the epoch
            // becomes 1.5.
            gelf.put("timestamp", time.getMillis() / 1000.0d);
        }
        if (message.hasField("level")) {
            gelf.put("level", message.getField("level"));
        }
        message.getFields().forEach((key, value) -> {
            if (!STANDARD_FIELDS.contains(key)) {
                // A field named "user" becomes "_user". DateTime values become ISO text in the
                // zone they already carry; they are not converted to UTC as the JSON transformer
                // does.
                gelf.put("_" + key, value instanceof DateTime time ? time.toString() : value);
            }
        });
        return objectMapper.writeValueAsString(gelf);
    }
}
