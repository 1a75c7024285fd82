/*
 * Adapts JsonEventCodec to Sophos Central SIEM JSON. The base codec does the decoding, and these
 * overrides supply the sophos_ field prefix, the summary, the source and the time read from each
 * event.
 */
package org.zennoren.enterprise.integrations.sophos;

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
 * Decodes one Sophos Central SIEM event or alert.
 */
public class SophosCodec extends JsonEventCodec {
    public static final String NAME = "sophos_codec";

    @Inject
    public SophosCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
    }

    @Override
    protected String fieldPrefix() {
        return "sophos_";
    }

    @Override
    protected String summary(JsonNode event) {
        // Each text call's last argument is the value to use otherwise. The summary falls back
        // from type to event, and from name to description to empty. For example, an event of type
        // alert with only a description X reads Sophos alert: X.
        return "Sophos " + text(event, "/type", "event") + ": " + text(event, "/name", text(event, "/description", ""));
    }

    @Override
    protected String source(JsonNode event) {
        // The source falls back from location to source and then to the fixed text Sophos Central.
        return text(event, "/location", text(event, "/source", "Sophos Central"));
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        // The message time is read from the event's created_at value.
        return time(event, "/created_at");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<SophosCodec> {
        @Override
        SophosCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
