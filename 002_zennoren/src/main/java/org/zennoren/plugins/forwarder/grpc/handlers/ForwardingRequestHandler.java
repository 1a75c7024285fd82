/*
 * Turns one batch of forwarded payloads for a single forwarder input into input-buffer messages or
 * input failure records, and answers with the ack ids of the processed payloads. Instances are
 * made per forwarder input through the assisted Factory, which supplies the input id and a local
 * metric registry. Throughput and traffic are counted both there and in the global registry. Any
 * exception while processing aborts the batch and reaches the gRPC caller as an INTERNAL status.
 */
package org.zennoren.plugins.forwarder.grpc.handlers;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.protobuf.ByteString;

import io.grpc.Status;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.zennoren.failure.FailureSubmissionService;
import org.zennoren.failure.InputFailure;
import org.zennoren.failure.InputFailureCause;
import org.zennoren.forwarder.ForwarderMessageRequest;
import org.zennoren.forwarder.ForwarderMessageResponse;
import org.zennoren.plugins.forwarder.grpc.ForwarderMessageResponseFactory;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ResolvableInetSocketAddress;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.journal.RawMessage;
import org.graylog2.plugin.system.SimpleNodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardingRequestHandler implements Function<ForwarderMessageRequest, ForwarderMessageResponse> {
    private static final Logger log = LoggerFactory.getLogger(ForwardingRequestHandler.class);

    public interface Factory {
        /**
         * The input id given here is stamped into every message's codec config and every failure
         * record, tying the batch to its forwarder input.
         */
        ForwardingRequestHandler create(LocalMetricRegistry localRegistry, String forwarderInputId);
    }

    private final InputBuffer inputBuffer;
    private final ForwarderMessageResponseFactory forwarderMessageResponseFactory;
    private final Counter globalIncomingMessages;
    private final Counter globalRawSize;
    private final Meter incomingMessages;
    private final Meter rawSize;

    private final String forwarderInputId;
    private final FailureSubmissionService failureSubmissionService;

    @AssistedInject
    ForwardingRequestHandler(InputBuffer inputBuffer,
                             ForwarderMessageResponseFactory forwarderMessageResponseFactory,
                             FailureSubmissionService failureSubmissionService,
                             MetricRegistry metricRegistry,
                             @Assisted LocalMetricRegistry localRegistry,
                             @Assisted String forwarderInputId) {
        this.inputBuffer = inputBuffer;
        this.forwarderMessageResponseFactory = forwarderMessageResponseFactory;
        this.globalIncomingMessages = metricRegistry.counter("org.graylog2.throughput.input");
        this.globalRawSize = metricRegistry.counter("org.graylog2.traffic.input");
        this.incomingMessages = localRegistry.meter("incomingMessages");
        this.rawSize = localRegistry.meter("rawSize");
        this.forwarderInputId = forwarderInputId;
        this.failureSubmissionService = failureSubmissionService;
    }

    @Override
    public ForwarderMessageResponse apply(ForwarderMessageRequest request) {
        // Ack ids are returned only when the whole batch succeeded; if any payload throws, no
        // response with acks is produced, though earlier payloads have already been inserted.
        try {
            final List<ByteString> ackIds = processRequest(request);
            return forwarderMessageResponseFactory.createSuccessResponse(request, ackIds);
        } catch (Exception ex) {
            log.error("Failed putting forwarded messages into input buffer.", ex);
            final String statusMessage = "Failed putting forwarded messages into input buffer: " + ex.getMessage() + ". Check the server log for more information.";
            // The exception message is copied into the status description, while the stack trace
            // goes only to the server log.
            throw Status.INTERNAL
                    .withDescription(statusMessage)
                    .asRuntimeException();
        }
    }

    private List<ByteString> processRequest(ForwarderMessageRequest requestMessage) {
        final List<ByteString> ackIds = Lists.newArrayListWithCapacity(requestMessage.getPayloadsCount());
        // One configuration is shared by every message payload of the request, since payload
        // version and input id are the same for the whole batch.
        final Configuration codecConfig = new Configuration(ImmutableMap.of("payload_version", requestMessage.getPayloadVersion(), "forwarder_input_id", forwarderInputId));

        for (ForwarderMessageRequest.Payload payload : requestMessage.getPayloadsList()) {
            // Only INPUT_FAILURE is handled separately; every other payload type, including
            // unknown ones, goes to the input buffer as a message.
            switch (payload.getPayloadType()) {
                case INPUT_FAILURE:
                    processFailurePayload(payload, requestMessage.getSenderId());
                    break;
                default:
                    processMessagePayload(payload, codecConfig);
                    break;
            }

            // The ack id is added after processing, so a failure payload that was skipped for
            // lacking metadata is acked as well.
            ackIds.add(payload.getAckId());

            // Prefers the size the forwarder reported for the original input; when that is 0, a
            // 512-byte data field counts as 512. Failure payloads are counted here too.
            final int messageSize = payload.getInputMessageSize() > 0 ? payload.getInputMessageSize() : payload.getData().size();
            incomingMessages.mark();
            globalIncomingMessages.inc();
            rawSize.mark(messageSize);
            globalRawSize.inc(messageSize);
        }

        return ackIds;
    }

    private void processMessagePayload(ForwarderMessageRequest.Payload payload, Configuration codecConfig) {
        final RawMessage rawMessage = new RawMessage(payload.getData().toByteArray());
        rawMessage.setCodecName("CloudForwarder");
        rawMessage.setCodecConfig(codecConfig);
        final int inputMessageSize = payload.getInputMessageSize();
        // Only a positive reported size is set; otherwise no size is set on the message.
        if (inputMessageSize > 0) {
            rawMessage.setInputMessageSize(inputMessageSize);
        }
        inputBuffer.insert(rawMessage);
    }

    private void processFailurePayload(ForwarderMessageRequest.Payload payload, String forwarderNodeId) {
        // A failure payload without metadata is logged and dropped here, but the caller still acks
        // and counts it.
        if (!payload.hasFailureMetadata()) {
            log.error("INPUT_FAILURE payload missing metadata, skipping");
            return;
        }

        final ForwarderMessageRequest.Payload.FailureMetadata metadata = payload.getFailureMetadata();

        final RawMessage rawMessage = new RawMessage(payload.getData().toByteArray());

        // The source node is recorded only when both the input id and the sender id are non-empty.
        if (!metadata.getInputId().isEmpty() && !forwarderNodeId.isEmpty()) {
            rawMessage.addSourceNode(metadata.getInputId(), new SimpleNodeId(forwarderNodeId));
        }

        if (!metadata.getRemoteAddress().isEmpty()) {
            // The address must be host:port with an IP literal as host: InetAddresses.forString
            // rejects host names and getPort throws when no port is given, and either exception
            // fails the whole batch via apply.
            final HostAndPort hostAndPort = HostAndPort.fromString(metadata.getRemoteAddress());
            rawMessage.setRemoteAddress(ResolvableInetSocketAddress.wrap(
                new InetSocketAddress(InetAddresses.forString(hostAndPort.getHost()), hostAndPort.getPort())
            ));
        }

        // The failure keeps the raw message plus the payload decoded as UTF-8 text, is stamped
        // with the current UTC time and is always classed as a parse failure.
        InputFailure failure = new InputFailure(
            InputFailureCause.INPUT_PARSE,
            metadata.getFailureMessage(),
            metadata.getFailureDetails(),
            Tools.nowUTC(),
            rawMessage,
            new String(payload.getData().toByteArray(), StandardCharsets.UTF_8)
        );

        failure.setForwarderInputId(forwarderInputId);
        failureSubmissionService.submitInputFailure(failure);
        log.debug("Processed forwarded input failure: input <{}>", metadata.getInputId());
    }
}
