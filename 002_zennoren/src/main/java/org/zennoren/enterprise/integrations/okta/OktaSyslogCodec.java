/*
 * Gives JsonEventCodec the choices specific to Okta: the field prefix, the JSON pointers that
 * supply the message text, source and timestamp, and the codec name. The nested text() calls give
 * the message and the source each a chain of alternatives that ends in a fixed string.
 */
package org.zennoren.enterprise.integrations.okta;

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
 * Decodes one Okta System Log event.
 */
public class OktaSyslogCodec extends JsonEventCodec {
    public static final String NAME = "OktaSyslogCodec";

    @Inject
    public OktaSyslogCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
    }

    @Override
    protected String fieldPrefix() {
        return "okta_";
    }

    @Override
    protected String summary(JsonNode event) {
        // displayMessage first, then eventType, then the fixed text "Okta event".
        return text(event, "/displayMessage", text(event, "/eventType", "Okta event"));
    }

    @Override
    protected String source(JsonNode event) {
        // The actor's alternateId first, then the client IP address, then "Okta".
        return text(event, "/actor/alternateId", text(event, "/client/ipAddress", "Okta"));
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        // Read from published, the same field the transport parses to move its checkpoint forward.
        return time(event, "/published");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<OktaSyslogCodec> {
        @Override
        OktaSyslogCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    /**
     * Adds no settings of its own to those of JsonEventCodec.Config.
     */
    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
