/*
 * Feeds CSV text as raw UTF-8 bytes to the Salesforce codec and checks the decoded message: quoted
 * columns, the derived timestamp, and the refusal of a row whose width differs from its header.
 */
package org.zennoren.enterprise.integrations.salesforce;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.failure.InputProcessingException;
import org.graylog2.plugin.journal.RawMessage;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class SalesforceCodecTest {
    /**
     * Built with an empty configuration, so both tests run on the codec's defaults.
     */
    private final SalesforceCodec codec = new SalesforceCodec(new Configuration(Map.of()), new MessageFactory());

    private static RawMessage raw(String text) {
        return new RawMessage(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void quotedColumnsKeepTheirCommasAndQuotes() {
        // The URI cell is quoted, holds a comma and escapes its quotes by doubling them, so
        // splitting the row on commas alone would break it.
        final Message message = codec.decode(raw("\"EVENT_TYPE\",\"TIMESTAMP_DERIVED\",\"URI\"\n"
                + "\"Login\",\"2024-05-01T10:00:00.000Z\",\"/a,b?q=\"\"x\"\"\""));

        assertThat(message.getMessage()).isEqualTo("Salesforce event: Login");
        assertThat(message.getField("salesforce_uri")).isEqualTo("/a,b?q=\"x\"");
        // 1714557600000 ms is 2024-05-01T10:00:00Z, the TIMESTAMP_DERIVED cell, so the message
        // timestamp is taken from that column.
        assertThat(message.getTimestamp().getMillis()).isEqualTo(1714557600000L);
    }

    @Test
    void rowWithOtherColumnCountThanItsHeaderIsRejected() {
        // The header has two columns but the row has one value, and that mismatch must fail
        // decoding.
        assertThatThrownBy(() -> codec.decode(raw("EVENT_TYPE,URI\nLogin")))
                .isInstanceOf(InputProcessingException.class);
    }
}
