/*
 * Converts messages to and from the JSON byte payload exchanged with the cloud forwarder.
 * toPayload copies a message's core values and its remaining fields into a ForwardedMessage and
 * writes it with the injected ObjectMapper. fromPayload resolves a version specifier, reads the
 * JSON back into a ForwardedMessage, and builds a new message through the MessageFactory. The
 * excluded field names keep the top-level values from also appearing in additional_fields.
 */
package org.zennoren.forwarder.grpc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwarderMessagePayloadConverter {

    /**
     * The set of internal message fields that should not go into "additional_fields" of the {@link ForwardedMessage}.
     */
    private static final Set<String> EXCLUDED_MESSAGE_FIELDS = ImmutableSet.of("_id", "message", "source", "timestamp");

    private static final Logger log = LoggerFactory.getLogger(ForwarderMessagePayloadConverter.class);

    private final ObjectMapper objectMapper;
    private final MessageFactory messageFactory;

    @Inject
    public ForwarderMessagePayloadConverter(ObjectMapper objectMapper, MessageFactory messageFactory) {
        this.objectMapper = objectMapper;
        this.messageFactory = messageFactory;
    }

    public byte[] toPayload(Message message) throws IOException {
        // Collectors.toMap rejects null values with a NullPointerException, so every remaining
        // field must have a non-null value.
        final Map<String, Object> fields = message.getFields().entrySet().stream()
                .filter(entry -> !EXCLUDED_MESSAGE_FIELDS.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // The builder throws NullPointerException if message, source or timestamp is null; a null
        // receive time becomes an empty Optional.
        final ForwardedMessage forwardedMessage = ForwardedMessage.builder()
                .message(message.getMessage())
                .source(message.getSource())
                .timestamp(message.getTimestamp())
                .receiveTimestamp(message.getReceiveTime())
                .sequenceNr(message.getSequenceNr())
                .additionalFields(fields)
                .build();

        try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            objectMapper.writeValue(out, forwardedMessage);
            return out.toByteArray();
        } catch (IOException e) {
            log.error("Unable to serialize message to JSON", e);
            throw e;
        }
    }

    public Message fromPayload(byte[] payload, String versionSpecifier) throws IOException {
        // An unknown specifier such as "v2" yields an empty Optional and so an
        // IllegalArgumentException.
        final Optional<PayloadVersion> version = PayloadVersion.fromSpecifier(versionSpecifier);
        if(!version.isPresent()) {
            throw new IllegalArgumentException("Unknown payload version'" + versionSpecifier + "' for message from cloud forwarder.");
        }
        return fromPayload(payload, version.get());
    }

    public Message fromPayload(byte[] payload, PayloadVersion version) throws IOException {
        // Only V1 is read; any other constant reaches the IllegalStateException below.
        if (version == PayloadVersion.V1) {
            return deserialize(payload);
        }
        //If a payload version is not implemented, fail fast
        throw new IllegalStateException("Unhandled payload version'" + version + "' for message from cloud forwarder. This is an implementation issue.");
    }

    private Message deserialize(byte[] payload) throws IOException {
        // A missing sequence_nr defaults to 0 through the builder, while a missing message,
        // source, timestamp or additional_fields makes build() and so the read fail.
        final ForwardedMessage forwardedMessage = objectMapper.readValue(payload, ForwardedMessage.class);
        final Message message = messageFactory.createMessage(
                forwardedMessage.message(),
                forwardedMessage.source(),
                forwardedMessage.timestamp()
        );
        message.setSequenceNr(forwardedMessage.sequenceNr());
        // The receive time is set only when present; otherwise the message keeps whatever the
        // factory gave it.
        forwardedMessage.receiveTimestamp().ifPresent(message::setReceiveTime);
        message.addFields(forwardedMessage.additionalFields());
        return message;
    }

}
