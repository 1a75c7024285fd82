/*
 * Turns one Reports API activity, given as JSON, into a message. JsonEventCodec holds the shared
 * decoding. This class supplies the gw_ field prefix and reads the summary, source and timestamp
 * from fixed JSON pointer paths through the inherited text and time helpers.
 */
package org.zennoren.enterprise.integrations.googleworkspacev2;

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
 * Decodes one Google Workspace activity of the Reports API.
 */
public class GoogleWorkspaceV2Codec extends JsonEventCodec {
    public static final String NAME = "GoogleWorkspaceV2Codec";

    @Inject
    public GoogleWorkspaceV2Codec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
    }

    @Override
    protected String fieldPrefix() {
        // Prefix passed to JsonEventCodec for this codec's fields.
        return "gw_";
    }

    @Override
    protected String summary(JsonNode event) {
        // Example: application login with first event login_success gives "Google Workspace login:
        // login_success". An empty string is given as the fallback for each part.
        return "Google Workspace " + text(event, "/id/applicationName", "") + ": " + text(event, "/events/0/name", "");
    }

    @Override
    protected String source(JsonNode event) {
        // Falls back from the actor's email to the customer ID, and from that to the literal
        // Google Workspace.
        return text(event, "/actor/email", text(event, "/id/customerId", "Google Workspace"));
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        // Uses the activity's own time at /id/time rather than when it was polled.
        return time(event, "/id/time");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<GoogleWorkspaceV2Codec> {
        @Override
        GoogleWorkspaceV2Codec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
