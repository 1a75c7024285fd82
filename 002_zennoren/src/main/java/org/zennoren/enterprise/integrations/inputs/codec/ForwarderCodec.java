/*
 * Turns a raw message whose payload is a serialized ForwardMessageRequest into a Message. It
 * parses the protobuf, accepts only the GELF payload type, passes the inner bytes to a
 * ForwarderGelfCodec built from the same configuration, and adds the sender's cluster id to the
 * result. Any failure, from parsing to GELF decoding, is logged and yields null instead of an
 * exception.
 */
package org.zennoren.enterprise.integrations.inputs.codec;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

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
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.ForwarderMessageSerializerHandler;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;

/**
 * Decodes a forward request that the forwarder input received from another cluster's forwarder
 * output: the payload by its payload type, and the sending cluster's id as
 * {@value #FIELD_SOURCE_CLUSTER_ID}, which the sending side's multi-hop check reads.
 */
public class ForwarderCodec extends AbstractCodec {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderCodec.class);
    public static final String NAME = "Forwarder";
    public static final String FIELD_SOURCE_CLUSTER_ID = "gl2_source_cluster_id";

    private final ForwarderGelfCodec gelfCodec;

    @Inject
    public ForwarderCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration);
        // The GELF codec is built here rather than injected and shares this codec's configuration,
        // ObjectMapper and MessageFactory. Only its decodeGelf method is used.
        this.gelfCodec = new ForwarderGelfCodec(configuration, objectMapper, messageFactory);
    }

    @Override
    public Message decode(RawMessage rawMessage) {
        try {
            final ForwardMessageRequest request = ForwardMessageRequest.parseFrom(rawMessage.getPayload());
            // Any payload type other than PAYLOAD_TYPE_GELF, including an empty one, is logged
            // with the request id, and the message is dropped by returning null.
            if (!ForwarderMessageSerializerHandler.PAYLOAD_TYPE_GELF.equals(request.getPayloadType())) {
                LOG.error("Unknown forwarder payload type <{}> of message <{}>", request.getPayloadType(), request.getId());
                return null;
            }
            final Message message = gelfCodec.decodeGelf(request.getPayload().toByteArray());
            // Added after GELF decoding, on top of the fields that came from the payload.
            message.addField(FIELD_SOURCE_CLUSTER_ID, request.getClusterId());
            return message;
        } catch (Exception e) {
            LOG.error("Couldn't decode forwarded message", e);
            return null;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Assisted factory that ForwarderInput uses to build one codec from each input configuration.
     */
    @FactoryClass
    public interface Factory extends Codec.Factory<ForwarderCodec> {
        @Override
        ForwarderCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
    }
}
