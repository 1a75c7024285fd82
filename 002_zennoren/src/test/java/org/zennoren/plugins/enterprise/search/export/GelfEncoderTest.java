/*
 * Checks GelfEncoder's mapping of a message field map to a GELF JSON object. Each case encodes a
 * map and parses the output back into a tree to inspect single fields. The mapping covers the
 * version, the timestamp turned into fractional seconds, source and message moved to host and
 * short_message, level cut to a whole number, and every other field prefixed with an underscore
 * unless it already has one. A separate flag makes the encoder stamp the current time instead.
 */
package org.zennoren.plugins.enterprise.search.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** The GELF mapping of message fields: timestamp in seconds, host and short_message, level, additional fields. */
class GelfEncoderTest {
    /**
     * One mapper is shared, both to build the encoder and to parse what it writes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Builds a fresh encoder per call with the given now flag, and returns the parsed JSON so
     * assertions work on fields, not on text.
     */
    private static JsonNode encode(boolean useNow, Map<String, Object> fields) throws Exception {
        return MAPPER.readTree(new GelfEncoder(MAPPER, useNow).encode(fields));
    }

    @Test
    void mapsTheMessageFieldsToGelf() throws Exception {
        final Map<String, Object> fields = new HashMap<>();
        // A .500 millisecond part; the expected timestamp below ends in .5, showing that
        // milliseconds become a fraction of a second.
        fields.put("timestamp", "2024-01-01T00:00:01.500Z");
        fields.put("source", "web-1");
        fields.put("message", "disk full");
        // 3.9 is expected back as 3, so the level is truncated, not rounded.
        fields.put("level", 3.9);
        fields.put("count", 7);
        // Already starts with an underscore and must not get a second one.
        fields.put("_already", "x");

        final JsonNode gelf = encode(false, fields);

        assertThat(gelf.get("version").asText()).isEqualTo("1.1");
        assertThat(gelf.get("timestamp").decimalValue()).isEqualByComparingTo("1704067201.5");
        assertThat(gelf.get("host").asText()).isEqualTo("web-1");
        assertThat(gelf.get("short_message").asText()).isEqualTo("disk full");
        assertThat(gelf.get("level").asLong()).isEqualTo(3);
        assertThat(gelf.get("_count").isNumber()).isTrue();
        assertThat(gelf.get("_already").asText()).isEqualTo("x");
        // source is consumed by host: it is neither copied nor turned into _source.
        assertThat(gelf.has("source")).isFalse();
        assertThat(gelf.has("_source")).isFalse();
    }

    @Test
    void aFieldWithoutValueIsWrittenAsNull() throws Exception {
        // A HashMap is needed here because Map.of rejects null values.
        final Map<String, Object> fields = new HashMap<>();
        fields.put("timestamp", "2024-01-01T00:00:01.500Z");
        fields.put("message", "disk full");
        fields.put("user", null);

        final JsonNode gelf = encode(false, fields);

        // A null field still appears, prefixed, as JSON null rather than being dropped.
        assertThat(gelf.get("_user").isNull()).isTrue();
        assertThat(gelf.get("short_message").asText()).isEqualTo("disk full");
    }

    @Test
    void theNowSettingReplacesTheMessageTimestamp() throws Exception {
        // Whole seconds, which matches the unit of the GELF timestamp.
        final long before = System.currentTimeMillis() / 1000;

        // The map has no timestamp at all; with the now flag true the encoder supplies one.
        final JsonNode gelf = encode(true, Map.of("message", "no timestamp"));

        assertThat(gelf.get("timestamp").asDouble()).isGreaterThanOrEqualTo(before);
    }
}
