/*
 * Turns each raw payload into a message by parsing the bytes as a JSON object into a field map and
 * handing that map to the message factory. The codec is built through its assisted Factory with
 * the input's configuration. Its empty Config adds no settings beyond the base codec's. A payload
 * that cannot be parsed is logged and yields a null result instead of an exception.
 */
package org.zennoren.plugins.datalake.externaldatalake.input;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes a row the external data lake transport read: a JSON document of the message's fields.
 * A payload that is not a JSON object gives no message.
 */
public class ExternalDataLakeCodec extends AbstractCodec {
    private static final Logger LOG = LoggerFactory.getLogger(ExternalDataLakeCodec.class);
    public static final String NAME = "ExternalDataLakeCodec";

    private final ObjectMapper objectMapper;
    private final MessageFactory messageFactory;

    @Inject
    public ExternalDataLakeCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration);
        this.objectMapper = objectMapper;
        this.messageFactory = messageFactory;
    }

    @Override
    public Message decode(RawMessage rawMessage) {
        try {
            // Reading into Map<String, Object> throws an IOException for malformed JSON, an empty
            // payload, or a top-level array or scalar, and the catch below handles all of these.
            final Map<String, Object> fields = objectMapper.readValue(rawMessage.getPayload(), new TypeReference<Map<String, Object>>() {});
            return messageFactory.createMessage(fields);
        } catch (IOException e) {
            // Only the parser's message is logged, not the payload bytes, and returning null means
            // this row produces no message instead of failing the input.
            LOG.warn("Could not decode external data lake row: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<ExternalDataLakeCodec> {
        @Override
        ExternalDataLakeCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
    }
}
