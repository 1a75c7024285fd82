/*
 * Turns one message's field map into a single GELF JSON object string. The flag, fixed at
 * construction, picks the timestamp source. The fields source, message, full_message and level are
 * mapped to their GELF spec keys. Every remaining field is then written as an underscore-prefixed
 * additional field.
 */
package org.zennoren.plugins.enterprise.search.export;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Encodes GELF messages as strings. Per GELF protocol, the timestamp is written as a decimal number of seconds with
 * millisecond accuracy. If the "now-timestamp" setting is enabled, the current time is written instead of the
 * message's own {@code timestamp} field.
 */
public class GelfEncoder {
    private static final String GELF_VERSION = "1.1";
    private static final String VERSION = "version";
    private static final String HOST = "host";
    private static final String SHORT_MESSAGE = "short_message";
    private static final String FULL_MESSAGE = "full_message";
    private static final String TIMESTAMP = "timestamp";
    private static final String LEVEL = "level";
    /**
     * Keys that the spec fields consume or replace, as with version, and that are therefore left
     * out of the additional fields. The keys host and short_message are not listed, so message
     * fields with those names come out as _host and _short_message.
     */
    private static final Set<String> GRAYLOG_FIELDS_THAT_MAP_TO_GELF_SPEC = Set.of("source", "message", FULL_MESSAGE, TIMESTAMP, LEVEL, "version");
    private final ObjectMapper objectMapper;
    private final boolean useNowTimestamp;

    @Inject
    public GelfEncoder(ObjectMapper objectMapper, @Named(ExportConfiguration.USE_NOW_GELF_TIMESTAMPS) boolean useNowTimestamp) {
        this.objectMapper = objectMapper;
        this.useNowTimestamp = useNowTimestamp;
    }

    public String encode(Map<String, Object> fields) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Turns on plain BigDecimal output before creating the generator, so a timestamp prints as
        // 1700000000.123 rather than in exponent form.
        try (final JsonGenerator generator = objectMapper.configure(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN, true).createGenerator(out, JsonEncoding.UTF8)) {


            generator.writeStartObject();

            // Unless the now flag is set, the message needs a timestamp whose string form Joda can
            // parse.
            final DateTime timestamp = useNowTimestamp ? DateTime.now(DateTimeZone.UTC) : new DateTime(fields.get(TIMESTAMP).toString());
            // Seconds with a millisecond fraction: 1700000000123 ms divided by 1000.0 gives
            // 1700000000.123.
            final BigDecimal timestampDecimal = BigDecimal.valueOf(timestamp.getMillis() / 1000.0);
            generator.writeNumberField(TIMESTAMP, timestampDecimal);
            generator.writeStringField(VERSION, GELF_VERSION);

            writeStringField(HOST, "source", fields, generator);
            writeStringField(SHORT_MESSAGE, "message", fields, generator);
            writeStringField(FULL_MESSAGE, FULL_MESSAGE, fields, generator);
            writeLongField(LEVEL, fields, generator);

            final var additionalFields = filterAdditionalFields(fields);

            for (Map.Entry<String, Object> field : additionalFields.entrySet()) {
                // An existing leading underscore is kept, so user becomes _user while _id stays
                // _id.
                var additionalFieldKey = field.getKey().startsWith("_") ? field.getKey() : "_" + field.getKey();
                // Numbers stay JSON numbers, null stays JSON null, and any other value is written
                // as its toString text.
                if (field.getValue() instanceof Number) {
                    generator.writeObjectField(additionalFieldKey, field.getValue());
                } else if (field.getValue() == null) {
                    generator.writeNullField(additionalFieldKey);
                } else {
                    generator.writeStringField(additionalFieldKey, field.getValue().toString());
                }
            }

            generator.writeEndObject();
        }

        // Read only after the try block, because closing the generator is what flushes its
        // buffered bytes into out.
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void writeStringField(String gelfFieldName, String graylogMessageFieldName, Map<String, Object> fields, JsonGenerator jg) throws IOException {
        final Object value = fields.get(graylogMessageFieldName);
        if (value != null) {
            jg.writeStringField(gelfFieldName, value.toString());
        }
    }

    /**
     * A level that is not a Number is written nowhere, since the additional-field filter also
     * drops the level key.
     */
    private static void writeLongField(String key, Map<String, Object> fields, JsonGenerator jg) throws IOException {
        final Object value = fields.get(key);
        if (value instanceof Number) {
            jg.writeNumberField(key, ((Number) value).longValue());
        }
    }

    /**
     * Uses a three-argument collect into a HashMap because Collectors.toMap rejects null values,
     * which encode writes as JSON nulls. The resulting key order is the HashMap's, not the
     * input's.
     */
    private static Map<String, Object> filterAdditionalFields(Map<String, Object> fields) {
        return fields.entrySet().stream()
                .filter(f -> !GRAYLOG_FIELDS_THAT_MAP_TO_GELF_SPEC.contains(f.getKey()))
                .collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
    }
}
