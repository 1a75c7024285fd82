/*
 * Turns each message in the journal buffer into the bytes of a ForwardMessageRequest. onEvent runs
 * as a disruptor WorkHandler and stores the bytes on the event for
 * ForwarderJournallingMessageHandler to write. If anything fails, it logs the error and leaves the
 * bytes unset, which drops the message. serialize wraps the GELF payload from toGelf with this
 * node's ids, the message id and the current time.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.buffer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;
import com.lmax.disruptor.WorkHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.system.NodeId;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;

/**
 * Serializes a message into the forward request that is journalled and later sent: the message as
 * a GELF document (payload type {@value #PAYLOAD_TYPE_GELF}), this cluster's and node's ids, the
 * message id and the time of serialization. The journal offset is set when the request is sent.
 */
public class ForwarderMessageSerializerHandler implements WorkHandler<JournalBuffer.MessageEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderMessageSerializerHandler.class);
    public static final String PAYLOAD_TYPE_GELF = "gelf";
    /**
     * One shared ObjectMapper serves every handler; writing values with a configured mapper is
     * thread-safe in Jackson.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ClusterId clusterId;
    private final NodeId nodeId;

    public ForwarderMessageSerializerHandler(ClusterId clusterId, NodeId nodeId) {
        this.clusterId = clusterId;
        this.nodeId = nodeId;
    }

    @Override
    public void onEvent(JournalBuffer.MessageEvent event) {
        try {
            event.setSerialized(serialize(event.getMessage()).toByteArray());
        } catch (Exception e) {
            LOG.error("Couldn't serialize message <{}> for forwarding, dropping it", event.getMessage().getId(), e);
        }
    }

    public ForwardMessageRequest serialize(Message message) throws IOException {
        final long now = System.currentTimeMillis();
        // A message without an id gets a random UUID, so every request carries an id even though
        // the journal key may be empty.
        final String id = message.getId() != null ? message.getId() : UUID.randomUUID().toString();
        return ForwardMessageRequest.newBuilder()
                .setPayloadType(PAYLOAD_TYPE_GELF)
                .setPayload(ByteString.copyFrom(toGelf(message)))
                .setClusterId(clusterId.clusterId())
                .setNodeId(nodeId.getNodeId())
                .setId(id)
                .setTimestamp(Timestamp.newBuilder().setSeconds(now / 1000).setNanos((int) (now % 1000) * 1_000_000))
                .build();
    }

    /** GELF 1.1: host, short_message, full_message, timestamp in seconds, other fields with a leading underscore. */
    static byte[] toGelf(Message message) throws IOException {
        // LinkedHashMap keeps version, host, short_message and timestamp first, then the other
        // fields in the order getFields yields them.
        final Map<String, Object> gelf = new LinkedHashMap<>();
        gelf.put("version", "1.1");
        gelf.put("host", message.getSource());
        gelf.put("short_message", message.getMessage());
        final DateTime timestamp = message.getTimestamp();
        if (timestamp != null) {
            // GELF wants seconds with fractions. 1234567 ms becomes the exact decimal 1234.567,
            // with no floating-point rounding.
            gelf.put("timestamp", new java.math.BigDecimal(timestamp.getMillis()).movePointLeft(3));
        }
        message.getFields().forEach((key, value) -> {
            switch (key) {
                // These fields already appear as host, short_message and timestamp, or, for the
                // id, in the request itself, so they are not repeated.
                case Message.FIELD_MESSAGE, Message.FIELD_SOURCE, Message.FIELD_TIMESTAMP, Message.FIELD_ID -> {
                }
                case Message.FIELD_FULL_MESSAGE -> gelf.put("full_message", value);
                // Additional GELF fields need a leading underscore. DateTime values are written as
                // ISO text in UTC, and all other values are left to Jackson as they are.
                default -> gelf.put("_" + key, value instanceof DateTime time ? time.withZone(DateTimeZone.UTC).toString() : value);
            }
        });
        return MAPPER.writeValueAsBytes(gelf);
    }
}
