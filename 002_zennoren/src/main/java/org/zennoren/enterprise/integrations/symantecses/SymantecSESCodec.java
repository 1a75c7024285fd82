/*
 * Turns one JSON event or incident into a message through JsonEventCodec, which calls back here
 * for the field prefix, summary, source and timestamp. Each hook reads a JSON pointer and passes a
 * fallback as the last argument of text.
 */
package org.zennoren.enterprise.integrations.symantecses;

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
 * Decodes one Symantec Endpoint Security event or incident.
 */
public class SymantecSESCodec extends JsonEventCodec {
    public static final String NAME = "SymantecSESCodec";

    @Inject
    public SymantecSESCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
    }

    @Override
    protected String fieldPrefix() {
        return "symantec_ses_";
    }

    @Override
    protected String summary(JsonNode event) {
        // The fallbacks nest. The type comes from /type, else /type_id, else the word event, and
        // the text comes from /message, else /summary, else empty. Where text falls back, an event
        // with only a summary x reads "Symantec SES event: x".
        return "Symantec SES " + text(event, "/type", text(event, "/type_id", "event")) + ": " + text(event, "/message", text(event, "/summary", ""));
    }

    @Override
    protected String source(JsonNode event) {
        // The device name is preferred over its IP, with the literal Symantec SES as the last
        // resort.
        return text(event, "/device_name", text(event, "/device_ip", "Symantec SES"));
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        return time(event, "/time");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<SymantecSESCodec> {
        @Override
        SymantecSESCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
