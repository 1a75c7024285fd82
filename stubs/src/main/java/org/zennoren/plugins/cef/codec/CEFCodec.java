// Stand-in for the host server's CEF codec: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.cef.codec;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * Decodes a CEF record (CEF:Version|Vendor|Product|Version|Signature ID|Name|Severity|Extension),
 * possibly after a syslog header: the header parts and the extension's key=value pairs become
 * fields, the name is the message, rt (epoch millis) the time when given.
 */
public class CEFCodec extends AbstractCodec {
    public static final String NAME = "CEF";
    private static final String[] HEADER = {"cef_version", "device_vendor", "device_product", "device_version", "event_class_id", "name", "severity"};
    private static final Pattern EXTENSION = Pattern.compile("(\\w+)=((?:\\\\=|[^=])*?)(?=\\s+\\w+=|\\s*$)");

    private final MessageFactory messageFactory;

    @Inject
    public CEFCodec(@Assisted Configuration configuration, MessageFactory messageFactory) {
        super(configuration);
        this.messageFactory = messageFactory;
    }

    @Override
    public Message decode(RawMessage rawMessage) {
        final String text = new String(rawMessage.getPayload(), StandardCharsets.UTF_8);
        final int start = text.indexOf("CEF:");
        if (start < 0) {
            return null;
        }
        final List<String> parts = splitHeader(text.substring(start + 4));
        if (parts.size() < HEADER.length) {
            return null;
        }
        final String extension = parts.size() > HEADER.length ? parts.get(HEADER.length) : "";
        String source = parts.get(2);
        DateTime timestamp = rawMessage.getTimestamp();
        final List<String[]> fields = new ArrayList<>();
        final Matcher matcher = EXTENSION.matcher(extension);
        while (matcher.find()) {
            final String value = matcher.group(2).replace("\\=", "=").replace("\\\\", "\\");
            if ("dvchost".equals(matcher.group(1))) {
                source = value;
            } else if ("rt".equals(matcher.group(1)) && value.matches("\\d+")) {
                timestamp = new DateTime(Long.parseLong(value), DateTimeZone.UTC);
            }
            fields.add(new String[]{matcher.group(1), value});
        }
        final Message message = messageFactory.createMessage(parts.get(5), source, timestamp);
        for (int i = 0; i < HEADER.length; i++) {
            message.addField(HEADER[i], parts.get(i));
        }
        fields.forEach(field -> message.addField(field[0], field[1]));
        return message;
    }

    /** Splits at "|" that is not escaped; the rest after the seventh "|" is the extension. */
    private static List<String> splitHeader(String text) {
        final List<String> parts = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && parts.size() < HEADER.length) {
                current.append(text.charAt(++i));
            } else if (c == '|' && parts.size() < HEADER.length) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<CEFCodec> {
        @Override
        CEFCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
    }
}
