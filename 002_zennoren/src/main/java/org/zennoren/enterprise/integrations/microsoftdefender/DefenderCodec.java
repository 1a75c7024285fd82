/*
 * Turns one Defender alert, already parsed as JSON, into a message by supplying the hooks that
 * JsonEventCodec asks for: a field prefix, a summary line, a source and a timestamp. Each hook
 * reads one or two paths of the alert through the inherited text and time helpers.
 */
package org.zennoren.enterprise.integrations.microsoftdefender;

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
 * Decodes one Microsoft Defender for Endpoint alert.
 */
public class DefenderCodec extends JsonEventCodec {
    public static final String NAME = "DefenderCodec";

    @Inject
    public DefenderCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
    }

    @Override
    protected String fieldPrefix() {
        // The prefix is passed to the base codec for the message fields it builds from the alert.
        return "defender_";
    }

    @Override
    protected String summary(JsonNode event) {
        // Missing parts become empty strings, so an alert titled X with severity High gives
        // "Defender alert: X [High]", and one with neither gives "Defender alert:  []".
        return "Defender alert: " + text(event, "/title", "") + " [" + text(event, "/severity", "") + "]";
    }

    @Override
    protected String source(JsonNode event) {
        // Alerts without computerDnsName fall back to the fixed source "Microsoft Defender".
        return text(event, "/computerDnsName", "Microsoft Defender");
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        // Uses the same alertCreationTime that DefenderTransport uses to advance its checkpoint.
        return time(event, "/alertCreationTime");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<DefenderCodec> {
        @Override
        DefenderCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    /**
     * Adds no settings beyond those of JsonEventCodec.Config.
     */
    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
