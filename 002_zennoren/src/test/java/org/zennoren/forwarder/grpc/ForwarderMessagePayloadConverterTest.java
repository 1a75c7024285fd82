/*
 * Round-trips a message through the forwarder payload converter and refuses a payload tagged with
 * an unknown version. The same converter instance encodes and decodes. The version string is
 * handed to fromPayload alongside the bytes.
 */
package org.zennoren.forwarder.grpc;

import java.nio.charset.StandardCharsets;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.shared.bindings.providers.ObjectMapperProvider;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** A forwarder turns messages into payloads that the server turns back into the same messages. */
class ForwarderMessagePayloadConverterTest {
    /**
     * Built from the shared object mapper provider, because the payload is JSON text.
     */
    private final ForwarderMessagePayloadConverter converter =
            new ForwarderMessagePayloadConverter(new ObjectMapperProvider().get(), new MessageFactory());

    @Test
    void aMessageSurvivesTheRoundTrip() throws Exception {
        final DateTime timestamp = new DateTime(2026, 12, 17, 1, 2, 3, DateTimeZone.UTC);
        final Message message = new Message("disk full", "host-a", timestamp);
        message.addField("facility", "kernel");
        // Sequence number and receive time are set explicitly, so the round trip covers more than
        // message, source and timestamp.
        message.setSequenceNr(7);
        message.setReceiveTime(timestamp.plusSeconds(1));

        final byte[] payload = converter.toPayload(message);
        // The message id must not travel in the payload.
        assertThat(new String(payload, StandardCharsets.UTF_8)).doesNotContain("\"_id\"");
        // Decoding is told the payload version alongside the bytes; here it is the string form of
        // CURRENT.
        final Message decoded = converter.fromPayload(payload, PayloadVersion.CURRENT.toString());

        assertThat(decoded.getMessage()).isEqualTo("disk full");
        assertThat(decoded.getSource()).isEqualTo("host-a");
        // Millis are compared because Joda DateTime equality also compares chronology and zone,
        // which the decoded value may carry differently.
        assertThat(decoded.getTimestamp().getMillis()).isEqualTo(timestamp.getMillis());
        assertThat(decoded.getField("facility")).isEqualTo("kernel");
        assertThat(decoded.getSequenceNr()).isEqualTo(7);
        assertThat(decoded.getReceiveTime().getMillis()).isEqualTo(timestamp.plusSeconds(1).getMillis());
    }

    @Test
    void anUnknownPayloadVersionIsRefused() {
        // "v0" is not a known version, and the error message must contain the refused value.
        assertThatThrownBy(() -> converter.fromPayload("{}".getBytes(StandardCharsets.UTF_8), "v0"))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("v0");
    }
}
