package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.graylog2.plugin.Message;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A message as a journal entry of the journaled outputs: its fields as JSON, times as ISO-8601
 * text. The timestamp is read back as a time; other fields keep the JSON types.
 */
public final class JournalMessageCodec {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<LinkedHashMap<String, Object>> FIELDS = new TypeReference<>() {};

    private JournalMessageCodec() {
    }

    public static byte[] encode(Message message) throws IOException {
        final Map<String, Object> fields = new LinkedHashMap<>();
        message.getFields().forEach((key, value) -> fields.put(key, value instanceof DateTime time ? time.withZone(DateTimeZone.UTC).toString() : value));
        return MAPPER.writeValueAsBytes(fields);
    }

    public static Message decode(byte[] bytes) throws IOException {
        final LinkedHashMap<String, Object> fields = MAPPER.readValue(bytes, FIELDS);
        final Object timestamp = fields.remove(Message.FIELD_TIMESTAMP);
        final Message message = new Message((String) fields.remove(Message.FIELD_MESSAGE), (String) fields.remove(Message.FIELD_SOURCE),
                timestamp == null ? null : DateTime.parse(timestamp.toString()).withZone(DateTimeZone.UTC));
        message.addFields(fields);
        return message;
    }
}
