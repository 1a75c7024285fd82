/*
 * Turns each line of an S3 object into a message. A line that starts with "{" once trimmed goes
 * through the inherited JSON decoding, which this class steers through its overrides for the field
 * prefix, summary, source and time. Every other line becomes a plain message.
 */
package org.zennoren.enterprise.integrations.generics3;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.zennoren.enterprise.integrations.common.JsonEventCodec;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;

/**
 * Decodes one line of an S3 object: a JSON object becomes s3_ fields (its "timestamp" or "time" is
 * the message time), any other line is the message text.
 */
public class GenericS3Codec extends JsonEventCodec {
    public static final String NAME = "GenericS3Codec";
    private final MessageFactory messageFactory;

    @Inject
    public GenericS3Codec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
        this.messageFactory = messageFactory;
    }

    @Override
    public Optional<Message> decodeSafe(@Nonnull RawMessage rawMessage) {
        // The payload is read as UTF-8 and stripped, so "  {\"a\":1}" still counts as JSON. The
        // JSON path then gets the unstripped raw message.
        final String line = new String(rawMessage.getPayload(), StandardCharsets.UTF_8).strip();
        if (line.startsWith("{")) {
            return super.decodeSafe(rawMessage);
        }
        // Any other text, such as the array line "[1,2]", is kept whole as the message, with
        // source "AWS S3" and the raw message's own timestamp.
        return Optional.of(messageFactory.createMessage(line, "AWS S3", rawMessage.getTimestamp()));
    }

    @Override
    protected String fieldPrefix() {
        return "s3_";
    }

    @Override
    protected String summary(JsonNode event) {
        return text(event, "/message", event.toString());
    }

    @Override
    protected String source(JsonNode event) {
        // Asks for /source, then /host, then the literal "AWS S3" as fallbacks. The host lookup
        // runs even when /source is present.
        return text(event, "/source", text(event, "/host", "AWS S3"));
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        // Only a top-level "timestamp" key selects /timestamp. Rows without it are read from
        // /time.
        return time(event, event.has("timestamp") ? "/timestamp" : "/time");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<GenericS3Codec> {
        @Override
        GenericS3Codec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
