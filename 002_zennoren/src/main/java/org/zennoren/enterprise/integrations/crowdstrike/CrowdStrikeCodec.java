/*
 * Maps a CrowdStrike stream event onto JsonEventCodec. The hooks choose the summary, source and
 * time by JSON Pointer with fallbacks, and every field gets the "crowdstrike_" prefix.
 */
package org.zennoren.enterprise.integrations.crowdstrike;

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
 * Decodes one event line of a CrowdStrike Falcon event stream.
 */
public class CrowdStrikeCodec extends JsonEventCodec {
    /**
     * Also returned by getName, so decode failures read "Could not deserialize CrowdStrikeCodec
     * event.".
     */
    public static final String NAME = "CrowdStrikeCodec";

    @Inject
    public CrowdStrikeCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
    }

    @Override
    protected String fieldPrefix() {
        return "crowdstrike_";
    }

    @Override
    protected String summary(JsonNode event) {
        // The first present name wins, in the order DetectName, OperationName, Name. For example,
        // eventType "DetectionSummaryEvent" with DetectName "X" gives "CrowdStrike
        // DetectionSummaryEvent: X"; with no type and no name it gives "CrowdStrike event: ".
        return "CrowdStrike " + text(event, "/metadata/eventType", "event") + ": " + text(event, "/event/DetectName", text(event, "/event/OperationName", text(event, "/event/Name", "")));
    }

    @Override
    protected String source(JsonNode event) {
        // Uses ComputerName, then Hostname, then the literal "CrowdStrike", so the source is never
        // empty.
        return text(event, "/event/ComputerName", text(event, "/event/Hostname", "CrowdStrike"));
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        // A numeric value is taken as epoch milliseconds. A missing value leaves the time the raw
        // message was read.
        return time(event, "/metadata/eventCreationTime");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<CrowdStrikeCodec> {
        @Override
        CrowdStrikeCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
