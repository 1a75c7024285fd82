/*
 * Turns one 1Password Events API JSON record into a message by supplying the parts JsonEventCodec
 * asks for: a field prefix, a summary line, a source and a timestamp. The summary and the source
 * each try several JSON pointers in turn, because audit events, sign-in attempts and item usages
 * carry different fields.
 */
package org.zennoren.enterprise.integrations.onepassword;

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
 * Decodes one 1Password Events API record (audit event, sign-in attempt or item usage).
 */
public class OnePasswordCodec extends JsonEventCodec {
    public static final String NAME = "OnePasswordCodec";

    @Inject
    public OnePasswordCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
    }

    @Override
    protected String fieldPrefix() {
        // Prefix handed to JsonEventCodec for this codec's fields.
        return "onepassword_";
    }

    @Override
    protected String summary(JsonNode event) {
        // Nested calls make each later pointer the fallback of the one before. A record with no
        // action but category "success" gives "1Password event: success"; with none of the three
        // the text ends after the colon.
        return "1Password event: " + text(event, "/action", text(event, "/category", text(event, "/used_version", "")));
    }

    @Override
    protected String source(JsonNode event) {
        // The actor's email is tried first, then the target user's, then the user's, and the
        // constant "1Password" is used when none is present.
        return text(event, "/actor_details/email", text(event, "/target_user/email", text(event, "/user/email", "1Password")));
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        return time(event, "/timestamp");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<OnePasswordCodec> {
        @Override
        OnePasswordCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
