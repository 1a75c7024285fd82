/*
 * Turns one raw message holding a Salesforce CSV header line and one data row into a Graylog
 * message. decodeSafe splits the payload at the first newline and parses both halves with
 * parseCsvLine. It then pairs header and row by position, so each column becomes a prefixed field,
 * and takes the message time from the row where it can. The store_full_message setting declared in
 * Config decides whether the raw row text is also kept on the message.
 */
package org.zennoren.enterprise.integrations.salesforce;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.zennoren.enterprise.integrations.common.JsonEventCodec;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.failure.InputProcessingException;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Decodes one Salesforce event log row: the CSV header line and one row, as the client hands them
 * over. Each column becomes a salesforce_ field; the time is TIMESTAMP_DERIVED (ISO) or TIMESTAMP.
 */
public class SalesforceCodec extends AbstractCodec {
    public static final String NAME = "SalesforceCodec";
    public static final String CK_STORE_FULL_MESSAGE = "store_full_message";
    /**
     * Reads TIMESTAMP values written as fourteen digits, a dot and three digits of milliseconds,
     * taken as UTC.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormat.forPattern("yyyyMMddHHmmss.SSS").withZoneUTC();

    private final MessageFactory messageFactory;

    @Inject
    public SalesforceCodec(@Assisted Configuration configuration, MessageFactory messageFactory) {
        super(configuration);
        this.messageFactory = messageFactory;
    }

    @Override
    public Optional<Message> decodeSafe(@Nonnull RawMessage rawMessage) {
        final String payload = new String(rawMessage.getPayload(), StandardCharsets.UTF_8);
        // The limit of 2 splits only at the first newline, so any later newlines stay in the row
        // text rather than making more parts.
        final String[] lines = payload.split("\n", 2);
        // A payload with no newline at all has no row, and it fails here rather than producing an
        // empty message.
        if (lines.length < 2) {
            throw InputProcessingException.create("Salesforce event has no row after its header.", rawMessage, payload);
        }
        final List<String> header = parseCsvLine(lines[0]);
        // Only the row is stripped of surrounding whitespace, such as a trailing line break,
        // before parsing; the header is parsed as it stands.
        final List<String> row = parseCsvLine(lines[1].strip());
        // Fields are matched by position, so a row with a different column count, say 5 values
        // under 6 headers, is rejected rather than labelled wrongly.
        if (header.size() != row.size()) {
            throw InputProcessingException.create("Salesforce event row has " + row.size() + " columns, its header " + header.size() + ".", rawMessage, payload);
        }
        String eventType = "";
        DateTime timestamp = null;
        // Fields are buffered because the message can only be created once the loop has found its
        // timestamp.
        final List<String[]> fields = new ArrayList<>();
        for (int i = 0; i < header.size(); i++) {
            final String column = header.get(i);
            final String value = row.get(i);
            if ("EVENT_TYPE".equals(column)) {
                eventType = value;
            } else if ("TIMESTAMP_DERIVED".equals(column) && !value.isEmpty()) {
                timestamp = DateTime.parse(value).withZone(DateTimeZone.UTC);
            } else if ("TIMESTAMP".equals(column) && !value.isEmpty() && timestamp == null) {
                timestamp = TIMESTAMP.parseDateTime(value);
            }
            // Every column, the three read above included, is also stored as a field.
            fields.add(new String[]{"salesforce_" + JsonEventCodec.snakeCase(column), value});
        }
        // Without an EVENT_TYPE column the summary ends after the colon. With no usable time, the
        // raw message's own timestamp is used.
        final Message message = messageFactory.createMessage("Salesforce event: " + eventType, "Salesforce",
                timestamp == null ? rawMessage.getTimestamp() : timestamp);
        fields.forEach(field -> message.addField(field[0], field[1]));
        if (!rawMessage.getSourceNodes().isEmpty()) {
            // Only the first source node's input id is recorded.
            message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);
        }
        if (configuration.getBoolean(CK_STORE_FULL_MESSAGE)) {
            // The row is stored unstripped, and the header line is not stored.
            message.addField(Message.FIELD_FULL_MESSAGE, lines[1]);
        }
        return Optional.of(message);
    }

    /** Splits one CSV line; double quotes enclose values and a doubled quote stands for one. */
    static List<String> parseCsvLine(String line) {
        final List<String> values = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        boolean quoted = false;
        // Scans with a quoted flag. Outside quotes, a comma ends the value and a quote opens
        // quoting even in mid-value. Inside quotes, a comma is plain text, and an unclosed quote
        // runs to the end of the line. Example: a,"b,""c""" gives a and b,"c".
        for (int i = 0; i < line.length(); i++) {
            final char c = line.charAt(i);
            if (quoted) {
                // Inside quotes, a doubled quote adds one quote character and skips the second
                // one. A single quote closes the quoting.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    current.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    current.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                values.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last value is always added, so an empty line yields one empty value and a,,b yields
        // three values.
        values.add(current.toString());
        return values;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<SalesforceCodec> {
        @Override
        SalesforceCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            // Off by default, so the row is kept as full_message only when the user enables it.
            request.addField(new BooleanField(CK_STORE_FULL_MESSAGE, "Store full message?", false, "Store the CSV row as full_message?"));
            return request;
        }
    }
}
