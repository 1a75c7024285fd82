/*
 * Turns one Symantec EDR event, given as JSON, into a message by supplying the parts
 * JsonEventCodec asks for: a field prefix, a summary line, a source and a timestamp, each read
 * from fixed JSON pointers. Factory and Config let the input build the codec from the same
 * configuration as its transport.
 */
package org.zennoren.enterprise.integrations.symantecedr;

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
 * Decodes one Symantec EDR event.
 */
public class SymantecEDRCodec extends JsonEventCodec {
    public static final String NAME = "SymantecEDRCodec";

    @Inject
    public SymantecEDRCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
    }

    @Override
    protected String fieldPrefix() {
        return "symantec_edr_";
    }

    @Override
    protected String summary(JsonNode event) {
        // Falls back from /message to the actor's file name and then to empty text. An event with
        // type_id 8001 and message x gives Symantec EDR event 8001: x.
        return "Symantec EDR event " + text(event, "/type_id", "") + ": " + text(event, "/message", text(event, "/event_actor/file/name", ""));
    }

    @Override
    protected String source(JsonNode event) {
        // Uses the device name first, then the device IP, then the fixed text Symantec EDR when
        // neither is present.
        return text(event, "/device_name", text(event, "/device_ip", "Symantec EDR"));
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        return time(event, "/log_time");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<SymantecEDRCodec> {
        @Override
        SymantecEDRCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
