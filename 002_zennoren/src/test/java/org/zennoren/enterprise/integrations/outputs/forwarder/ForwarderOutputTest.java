package org.zennoren.enterprise.integrations.outputs.forwarder;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.outputs.OutputRegistry;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.journal.RawMessage;
import org.graylog2.plugin.outputs.MessageOutputConfigurationException;
import org.graylog2.shared.inputs.InputRegistry;
import org.graylog2.streams.OutputImpl;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.CollectingInput;
import org.zennoren.enterprise.integrations.inputs.codec.ForwarderCodec;
import org.zennoren.enterprise.integrations.inputs.forwarder.ForwarderInput;
import org.zennoren.enterprise.integrations.inputs.forwarder.GRPCTransport;
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.ForwarderJournallingMessageHandler;
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.ForwarderMessageSerializerHandler;
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.JournalBuffer;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;
import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal;
import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournalReader;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The cluster-to-cluster forwarder: output and input as the integrations plug-in joins them (with no
 * licence they refuse), and below the licence check the way of a message from the output's buffer
 * through its journal and gRPC on 127.0.0.1 to the input and its codec.
 */
class ForwarderOutputTest {
    @TempDir
    Path dataDir;

    private final ScheduledExecutorService scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();

    private static Message message() {
        final Message message = new Message("user login", "host-a", new DateTime(2025, 1, 2, 3, 4, 5, 678, DateTimeZone.UTC));
        message.addField("user", "jdoe");
        message.addField("count", 3);
        message.addField("full_message", "user login\nfrom 10.0.0.1");
        return message;
    }

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            assertThat(System.nanoTime()).as("waited 15 seconds").isLessThan(deadline);
            Thread.sleep(20);
        }
    }

    /** The output's chain after its licence check, as the ForwarderOutput constructor builds it. */
    private record Chain(ForwarderJournal journal, JournalBuffer buffer, ForwarderJournalReader reader) {
        void stop() {
            reader.stopAsync().awaitTerminated();
            buffer.shutdown();
            journal.stopAsync().awaitTerminated();
        }
    }

    private Chain chain(int port) {
        final OutputConfiguration configuration = new OutputConfiguration(new Configuration(Map.of(
                "hostname", "127.0.0.1", "port", port, "request_timeout", 2000, "enable_compression", true)));
        final MetricRegistry metrics = new MetricRegistry();
        final ForwarderJournal journal = new ForwarderJournal(dataDir.resolve("journal"), scheduler,
                configuration.getSegmentSize(), configuration.getSegmentAge(), configuration.getRetentionSize(),
                configuration.getRetentionAge(), configuration.getFlushInterval(), configuration.getFlushAge(), metrics, null, "out-1");
        journal.startAsync().awaitRunning();
        final JournalBuffer buffer = new JournalBuffer(
                new ForwarderMessageSerializerHandler(ClusterId.create("cluster-a"), new org.graylog2.plugin.system.SimpleNodeId("node-a")),
                new ForwarderJournallingMessageHandler(metrics.counter("written"), journal), metrics, "out-1", 64, 2);
        final ForwarderJournalReader reader = new ForwarderJournalReader(journal, metrics, "out-1", configuration, null);
        reader.startAsync().awaitRunning();
        return new Chain(journal, buffer, reader);
    }

    private static CollectingInput forwarderInput(int port) throws MisfireException {
        final Configuration configuration = new Configuration(Map.of(GRPCTransport.CK_BIND_ADDRESS, "127.0.0.1", GRPCTransport.CK_PORT, port));
        final CollectingInput input = new CollectingInput(configuration, codec()).launch();
        new GRPCTransport(configuration).launch(input);
        return input;
    }

    private static ForwarderCodec codec() {
        return new ForwarderCodec(new Configuration(Map.of()), new ObjectMapper(), new MessageFactory());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void withoutALicenceTheOutputAndTheInputOfThePluginRefuseToStart() throws Exception {
        // every plug-in of the services file loads; the flags are those of stubs/host.conf
        final HostSettings settings = HostSettings.of(Map.of("root_password", "test-password", "http_port", "0",
                "data_dir", dataDir.toString(), "password_secret", "test-password-secret-0123456789",
                "report_check_binaries_on_startup", "false", "threat_coverage", "on", "data_lake_search", "on",
                "external_data_lake_search", "on"));
        try (HostInjector host = new HostInjector(settings, HostInjector.loadPluginModules(settings))) {
            host.start();
            final OutputImpl output = OutputImpl.create(new org.bson.types.ObjectId().toHexString(), "to cluster b",
                    ForwarderOutput.class.getName(), Map.of("hostname", "127.0.0.1", "port", freePort()));
            assertThatThrownBy(() -> host.getInstance(OutputRegistry.class).getOutputForIdAndStream(output, null))
                    .hasRootCauseInstanceOf(MessageOutputConfigurationException.class)
                    .hasRootCauseMessage(ForwarderOutput.LICENSE_CHECK_FAILED_MESSAGE);

            final InputRegistry inputs = host.getInstance(InputRegistry.class);
            final var input = inputs.create(ForwarderInput.class.getCanonicalName(),
                    new Configuration(Map.of(GRPCTransport.CK_BIND_ADDRESS, "127.0.0.1", GRPCTransport.CK_PORT, freePort())));
            assertThat(input).isInstanceOf(ForwarderInput.class);
            assertThat(input.getCodec()).isInstanceOf(ForwarderCodec.class);
            assertThatThrownBy(() -> inputs.launch(input, raw -> {})).isInstanceOf(MisfireException.class);
            assertThat(inputs.getRunningInputs()).isEmpty();
        }
    }

    @Test
    void aForwardedMessageArrivesAsTheSameMessageAndItsJournalEntryIsCommitted() throws Exception {
        final int port = freePort();
        final CollectingInput input = forwarderInput(port);
        final Chain chain = chain(port);
        try {
            chain.buffer().insert(message());
            awaitTrue(() -> input.received.size() == 1);
            awaitTrue(() -> chain.journal().getCommittedOffset() == 0);

            final Message received = input.getCodec().decode(input.received.getFirst());
            final Message sent = message();
            assertThat(received.getFields()).containsAllEntriesOf(sent.getFields());
            assertThat(received.getField(ForwarderCodec.FIELD_SOURCE_CLUSTER_ID)).isEqualTo("cluster-a");
        } finally {
            chain.stop();
            input.getTransport().stop();
        }
    }

    @Test
    void whileTheInputIsDownNothingIsCommittedAndTheMessageIsSentOnceItIsUp() throws Exception {
        final int port = freePort();
        final Chain chain = chain(port);
        CollectingInput input = null;
        try {
            chain.buffer().insert(message());
            awaitTrue(() -> chain.journal().getLogEndOffset() == 1);
            Thread.sleep(500);
            assertThat(chain.journal().getCommittedOffset()).isEqualTo(Long.MIN_VALUE);

            input = forwarderInput(port);
            final CollectingInput up = input;
            awaitTrue(() -> up.received.size() == 1);
            awaitTrue(() -> chain.journal().getCommittedOffset() == 0);
        } finally {
            chain.stop();
            if (input != null) {
                input.getTransport().stop();
            }
        }
    }

    @Test
    void theCodecRefusesAPayloadTypeItDoesNotKnow() {
        final ForwardMessageRequest request = ForwardMessageRequest.newBuilder()
                .setPayloadType("protobuf").setPayload(ByteString.copyFromUtf8("{\"short_message\":\"x\"}")).setClusterId("cluster-a").build();
        assertThat(codec().decode(new RawMessage(request.toByteArray()))).isNull();
    }
}
