/*
 * Copies every field of the message into an insertion-ordered map and serializes it with the
 * injected Jackson mapper, so the JSON keys are the message's own field names.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/** Sends every field of the message as one JSON object; times as ISO-8601 text. */
public class JSONTransformer extends AbstractOutputTransformer {
    public static final String NAME = "json";

    private final ObjectMapper objectMapper;

    @Inject
    public JSONTransformer(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getHumanName() {
        return "JSON";
    }

    @Override
    public String transform(Message message, Configuration configuration) throws Exception {
        final Map<String, Object> fields = new LinkedHashMap<>();
        // Converts DateTime values to UTC before rendering them as ISO-8601 text; for example,
        // 12:00 at +02:00 becomes 10:00Z. Every other value goes to Jackson unchanged.
        message.getFields().forEach((key, value) -> fields.put(key, value instanceof DateTime time ? time.withZone(DateTimeZone.UTC).toString() : value));
        return objectMapper.writeValueAsString(fields);
    }
}
