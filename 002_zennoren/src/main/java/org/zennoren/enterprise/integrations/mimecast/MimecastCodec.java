/*
 * Turns one Mimecast JSON record into a message through JsonEventCodec. It supplies a field
 * prefix, a summary built from the log_content_type value the client adds, and a source taken from
 * the first sender field the nested defaults find. No time is taken from the record.
 */
package org.zennoren.enterprise.integrations.mimecast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.enterprise.integrations.common.JsonEventCodec;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.joda.time.DateTime;

/**
 * Decodes one Mimecast log record; the client adds the log type as log_content_type.
 */
public class MimecastCodec extends JsonEventCodec {
    public static final String NAME = "MimecastCodec";

    @Inject
    public MimecastCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
    }

    @Override
    protected String fieldPrefix() {
        // Mimecast fields get this prefix.
        return "mimecast_";
    }

    @Override
    protected String summary(JsonNode event) {
        // A record with log_content_type 'dlp' gives 'Mimecast dlp event'. Without the field the
        // default is empty, giving 'Mimecast  event' with two spaces.
        return "Mimecast " + text(event, "/log_content_type", "") + " event";
    }

    @Override
    protected String source(JsonNode event) {
        // Fallback order: senderAddress, then user, then fromUserEmailAddress, then the fixed text
        // 'Mimecast'.
        return text(event, "/senderAddress", text(event, "/user", text(event, "/fromUserEmailAddress", "Mimecast")));
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        // Null for every record; this method reads no time from the event.
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<MimecastCodec> {
        @Override
        MimecastCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
