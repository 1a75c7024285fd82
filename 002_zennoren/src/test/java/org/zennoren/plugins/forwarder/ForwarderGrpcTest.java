/*
 * Starts a host with the forwarder, sample input and licence modules, then serves its
 * ControlService and a MessageForwardingService on a loopback gRPC server with an OS-chosen port.
 * A plaintext channel and a blocking stub reach that server. The host, server, channel and stub
 * are shared by every test, so each test uses its own sender id (fwd-1, fwd-2, fwd-3, nobody) to
 * keep forwarder records apart. Forwarded messages all go through one handler bound to the input
 * id forwarder-input-1. The token test builds a second server wrapped in the authorization
 * interceptor, since the shared server has none.
 */
package org.zennoren.plugins.forwarder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.NettyServerBuilder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.graylog2.Configuration;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostInputBuffer;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.IOState;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.journal.RawMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.forwarder.ConfigurationRequest;
import org.zennoren.forwarder.ConfigurationResponse;
import org.zennoren.forwarder.ControlServiceGrpc;
import org.zennoren.forwarder.ForwarderMessageForwardingServiceGrpc;
import org.zennoren.forwarder.ForwarderMessageRequest;
import org.zennoren.forwarder.ForwarderMessageResponse;
import org.zennoren.forwarder.HeartbeatRequest;
import org.zennoren.forwarder.InputState;
import org.zennoren.forwarder.Metric;
import org.zennoren.forwarder.StateReportRequest;
import org.zennoren.forwarder.grpc.ForwarderCallCredentials;
import org.zennoren.plugins.forwarder.db.DBForwarderInputStatesService;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateDto;
import org.zennoren.plugins.forwarder.grpc.ControlService;
import org.zennoren.plugins.forwarder.grpc.MessageForwardingService;
import org.zennoren.plugins.forwarder.grpc.auth.AuthorizationServerInterceptor;
import org.zennoren.plugins.forwarder.grpc.handlers.ForwardingRequestHandler;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderInputProfileRequest;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderInputRequest;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputProfileService;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputService;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputStatesService;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * A forwarder talking to the module's gRPC services on 127.0.0.1: it registers by asking for its
 * configuration, sends heartbeats and input states, and forwards messages into the input buffer.
 */
class ForwarderGrpcTest {
    /**
     * Static, because the host that uses it lives for the whole class.
     */
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static Server server;
    private static ManagedChannel channel;
    private static ControlServiceGrpc.ControlServiceBlockingStub control;
    private static final ObjectMapper mapper = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        // Both modules get false for the flag that the licence test calls autostart. The gRPC
        // services are instead served by the server built below.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new ForwarderModule(new Configuration(false, dataDir), false), new SampleInputModule(false), new LicensePluginModule()));
        host.start();
        // The handler comes from the host's factory with a fresh metric registry and a fixed input
        // id. The forwarding test later expects that id in each buffered message's codec config.
        final ForwardingRequestHandler handler = host.getInstance(ForwardingRequestHandler.Factory.class)
                .create(new LocalMetricRegistry(), "forwarder-input-1");
        // Port 0 lets the OS pick a free port. server.getPort() is read only after start(), once
        // the port is bound.
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(host.getInstance(ControlService.class))
                .addService(new MessageForwardingService(handler))
                .build().start();
        // Plaintext matches the server, which is built without TLS.
        channel = NettyChannelBuilder.forAddress("127.0.0.1", server.getPort()).usePlaintext().build();
        control = ControlServiceGrpc.newBlockingStub(channel);
    }

    @AfterAll
    static void stop() {
        // Client channel first, then server, then host, so nothing calls into services whose host
        // is already closed.
        channel.shutdownNow();
        server.shutdownNow();
        host.close();
    }

    /**
     * Only the sender id varies between calls. Hostname host-a is what the registration test later
     * finds stored on the forwarder.
     */
    private static ConfigurationResponse requestConfiguration(String senderId) {
        return control.getConfiguration(ConfigurationRequest.newBuilder()
                .setSenderId(senderId).setId("request-1").setHostname("host-a").setVersion("6.1.0").build());
    }

    /**
     * The sender id of a configuration request becomes the forwarder's node id, as the
     * registration test shows. orElseThrow fails the test when no record exists.
     */
    private static ForwarderDto forwarder(String nodeId) {
        return host.getInstance(DBForwarderService.class).getForNodeId(nodeId).orElseThrow();
    }

    @Test
    void aForwarderRegistersGetsItsProfilesInputsAndReportsItsState() throws Exception {
        // The first configuration request registers fwd-1. No profile is assigned yet, so
        // forwarder_inputs is empty, and the forwarder stays DISCONNECTED until it sends a
        // heartbeat.
        final ConfigurationResponse first = requestConfiguration("fwd-1");
        assertThat(first.getServerVersion()).isNotEmpty();
        assertThat(mapper.readTree(first.getInputConfiguration().getSerializedInputConfig().toStringUtf8())
                .get("forwarder_inputs")).isEmpty();
        assertThat(forwarder("fwd-1").state()).isEqualTo(ForwarderDto.State.DISCONNECTED);
        assertThat(forwarder("fwd-1").hostname()).contains("host-a");

        // The profile and its input are created through the service layer, not over gRPC.
        final String profileId = host.getInstance(ForwarderInputProfileService.class)
                .create(CreateForwarderInputProfileRequest.create("Linux", "Linux hosts")).id();
        final ForwarderInputDto input = host.getInstance(ForwarderInputService.class).create(profileId,
                CreateForwarderInputRequest.builder().title("Beats").type(SampleInputModule.SampleInput.TYPE)
                        .configuration(Map.of("port", 5044)).build());
        final DBForwarderService forwarders = host.getInstance(DBForwarderService.class);
        // Copies the stored forwarder with the profile id set and saves it back. Only after this
        // does the next configuration request list the profile's input.
        forwarders.save(forwarder("fwd-1").toBuilder().inputProfileId(Optional.of(profileId)).build());

        final JsonNode inputs = mapper.readTree(requestConfiguration("fwd-1").getInputConfiguration()
                .getSerializedInputConfig().toStringUtf8()).get("forwarder_inputs");
        assertThat(inputs).hasSize(1);
        assertThat(inputs.get(0).get("title").asText()).isEqualTo("Beats");
        // Desired states are not part of the serialized input JSON. They arrive separately through
        // the requested-state map checked at the end of this test.
        assertThat(inputs.get(0).has("desired_state")).isFalse();

        // A heartbeat switches the forwarder to CONNECTED and stores its interval, 5000, as a
        // long.
        control.heartbeat(HeartbeatRequest.newBuilder().setSenderId("fwd-1").setIntervalMillis(5000).build());
        assertThat(forwarder("fwd-1").state()).isEqualTo(ForwarderDto.State.CONNECTED);
        assertThat(forwarder("fwd-1").heartbeatIntervalMillis()).isEqualTo(5000L);

        // The report is keyed by input id. The proto RUNNING state is stored as
        // IOState.Type.RUNNING, together with the single meter metric.
        control.reportState(StateReportRequest.newBuilder().setSenderId("fwd-1")
                .addInputStateReports(StateReportRequest.InputStateReport.newBuilder()
                        .setInputId(input.id()).setState(InputState.RUNNING)
                        .addMetrics(Metric.newBuilder().setName("incoming").setType(Metric.Type.METER)
                                .setRate(Metric.Rate.newBuilder().setOneMinute(2.5))))
                .build());
        // Input states are stored under the forwarder's database id, not its node id fwd-1.
        final String forwarderId = forwarder("fwd-1").id();
        final ForwarderInputStateDto state = host.getInstance(DBForwarderInputStatesService.class).get(input.id(), forwarderId).orElseThrow();
        assertThat(state.state()).isEqualTo(IOState.Type.RUNNING);
        assertThat(state.metrics()).hasSize(1);

        // Stopping the input sets a requested state, which the next configuration response carries
        // as STOPPED for that input id.
        host.getInstance(ForwarderInputStatesService.class).stopInput(forwarderId, input.id());
        assertThat(requestConfiguration("fwd-1").getInputConfiguration().getRequestedStateMap())
                .containsEntry(input.id(), InputState.STOPPED);
    }

    @Test
    void forwardedMessagesGoToTheInputBufferAndAreAcknowledged() {
        // One batch with two payloads. The response echoes the batch id and returns the ack ids a1
        // and a2 in payload order.
        final ForwarderMessageResponse response = ForwarderMessageForwardingServiceGrpc.newBlockingStub(channel)
                .forwardMessages(ForwarderMessageRequest.newBuilder().setId("batch-1").setSenderId("fwd-2").setPayloadVersion("v1")
                        .addPayloads(ForwarderMessageRequest.Payload.newBuilder().setAckId(ByteString.copyFromUtf8("a1"))
                                .setData(ByteString.copyFromUtf8("{\"message\":\"one\"}")))
                        .addPayloads(ForwarderMessageRequest.Payload.newBuilder().setAckId(ByteString.copyFromUtf8("a2"))
                                .setData(ByteString.copyFromUtf8("{\"message\":\"two\"}")))
                        .build());

        assertThat(response.getRequestId()).isEqualTo("batch-1");
        assertThat(response.getAckIdsList()).extracting(ByteString::toStringUtf8).containsExactly("a1", "a2");
        // The buffer is shared with the rest of the host, so only containment is checked, and
        // getLast() picks the most recently buffered message.
        final List<RawMessage> buffered = host.getInstance(HostInputBuffer.class).messages();
        assertThat(buffered).extracting(m -> new String(m.getPayload(), StandardCharsets.UTF_8))
                .contains("{\"message\":\"one\"}", "{\"message\":\"two\"}");
        // The codec name and the forwarder_input_id both come from the handler created at
        // start-up, whatever sender id the batch carries.
        assertThat(buffered.getLast().getCodecName()).isEqualTo("CloudForwarder");
        assertThat(buffered.getLast().getCodecConfig().getString("forwarder_input_id")).isEqualTo("forwarder-input-1");
    }

    @Test
    void stateReportsOfUnknownForwardersAreIgnored() {
        // The sender nobody never registered. The call still returns without an error, but no
        // state is stored for the input id.
        control.reportState(StateReportRequest.newBuilder().setSenderId("nobody")
                .addInputStateReports(StateReportRequest.InputStateReport.newBuilder()
                        .setInputId("5f0000000000000000000001").setState(InputState.FAILED)).build());

        assertThat(host.getInstance(DBForwarderInputStatesService.class).getAll())
                .noneMatch(s -> s.inputId().equals("5f0000000000000000000001"));
    }

    @Test
    void aConfigurationRequestWithoutSenderIdFails() {
        // An empty sender id makes the call fail with status INTERNAL.
        assertThatThrownBy(() -> requestConfiguration(""))
                .isInstanceOfSatisfying(StatusRuntimeException.class,
                        e -> assertThat(e.getStatus().getCode()).isEqualTo(Status.Code.INTERNAL));
    }

    @Test
    void callsWithoutAValidTokenAreRefused() throws Exception {
        // A separate server wraps ControlService in the authorization interceptor. It is shut down
        // in the finally block, so a failed assertion does not leave it running.
        final Server guarded = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(ServerInterceptors.intercept(host.getInstance(ControlService.class),
                        host.getInstance(AuthorizationServerInterceptor.class)))
                .build().start();
        final ManagedChannel guardedChannel = NettyChannelBuilder.forAddress("127.0.0.1", guarded.getPort()).usePlaintext().build();
        try {
            final ControlServiceGrpc.ControlServiceBlockingStub noToken = ControlServiceGrpc.newBlockingStub(guardedChannel);
            // A call with no credentials at all is refused as UNAUTHENTICATED.
            assertThatThrownBy(() -> noToken.heartbeat(HeartbeatRequest.newBuilder().setSenderId("fwd-3").build()))
                    .isInstanceOfSatisfying(StatusRuntimeException.class,
                            e -> assertThat(e.getStatus().getCode()).isEqualTo(Status.Code.UNAUTHENTICATED));

            // the token as the forwarder sends it: the server reads it and finds no user for it
            final ControlServiceGrpc.ControlServiceBlockingStub badToken = noToken.withCallCredentials(new ForwarderCallCredentials("not-a-token"));
            assertThatThrownBy(() -> badToken.heartbeat(HeartbeatRequest.newBuilder().setSenderId("fwd-3").build()))
                    .isInstanceOfSatisfying(StatusRuntimeException.class, e -> {
                        assertThat(e.getStatus().getCode()).isEqualTo(Status.Code.UNAUTHENTICATED);
                        // The description tells a token that was sent but unknown apart from a
                        // missing one.
                        assertThat(e.getStatus().getDescription()).isEqualTo("Invalid API token.");
                    });
        } finally {
            guardedChannel.shutdownNow();
            guarded.shutdownNow();
        }
    }
}
