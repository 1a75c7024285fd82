package org.zennoren.enterprise.integrations.outputs.journaled;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.outputs.OutputRegistry;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.outputs.InsufficientLicenseException;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.streams.OutputImpl;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.outputs.journaled.common.JournaledOutputModule;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.StreamOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEventAcknowledger;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.StreamOutputJournalReader;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.JournalConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.AbstractOutputSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.TCPSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.TCPSyslogSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.UDPSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.AbstractOutputTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.FullMessageTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.GelfTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.JSONTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.NoOpTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineMessageTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.TransformHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.util.OutputFailureHandler;
import org.zennoren.plugins.license.LicensePluginModule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The journaled outputs as the host joins them, and below the licence check their chain: receiving
 * buffer, journal, reader, pipeline and transform stages, sender; the destinations are played on 127.0.0.1.
 */
class JournaledOutputsTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;

    /** Registers the journaled outputs and transformers as EnterpriseIntegrationsModule does. */
    static class OutputsModule extends PluginModule {
        @Override
        protected void configure() {
            install(new JournaledOutputModule());
            addMessageOutput2(StdOutOutput.class, StdOutOutput.Factory.class);
            install(new FactoryModuleBuilder().build(StdOutOutput.JournalReaderFactory.class));
            install(new FactoryModuleBuilder().build(StdOutOutput.SenderBufferFactory.class));
            addMessageOutput2(TCPOutput.class, TCPOutput.Factory.class);
            install(new FactoryModuleBuilder().build(TCPOutput.JournalReaderFactory.class));
            install(new FactoryModuleBuilder().build(TCPOutput.SenderBufferFactory.class));
            addMessageOutput2(UDPOutput.class, UDPOutput.Factory.class);
            install(new FactoryModuleBuilder().build(UDPOutput.JournalReaderFactory.class));
            install(new FactoryModuleBuilder().build(UDPOutput.SenderBufferFactory.class));
            addMessageOutput2(TCPSyslogOutput.class, TCPSyslogOutput.Factory.class);
            install(new FactoryModuleBuilder().build(TCPSyslogOutput.JournalReaderFactory.class));
            install(new FactoryModuleBuilder().build(TCPSyslogOutput.SenderBufferFactory.class));
            addMessageOutput2(BigQueryOutput.class, BigQueryOutput.Factory.class);
            install(new FactoryModuleBuilder().build(BigQueryOutput.JournalReaderFactory.class));
            install(new FactoryModuleBuilder().build(BigQueryOutput.SenderBufferFactory.class));
            final Multibinder<AbstractOutputTransformer> transformers = Multibinder.newSetBinder(binder(), AbstractOutputTransformer.class);
            transformers.addBinding().to(JSONTransformer.class);
            transformers.addBinding().to(PipelineMessageTransformer.class);
            transformers.addBinding().to(FullMessageTransformer.class);
            transformers.addBinding().to(NoOpTransformer.class);
            transformers.addBinding().to(GelfTransformer.class);
        }
    }

    @BeforeAll
    static void start() {
        host = new HostInjector(HostSettings.of(Map.of("root_password", "test-password", "http_port", "0",
                "data_dir", dataDir.toString(), "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new OutputsModule()));
        host.start();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static Output output(String type, Map<String, Object> configuration) {
        return OutputImpl.create(new org.bson.types.ObjectId().toHexString(), "test output", type, configuration);
    }

    private static Message message(String text) {
        final Message message = new Message(text, "host-a", new DateTime(2025, 1, 2, 3, 4, 5, DateTimeZone.UTC));
        message.addField("user", "jdoe");
        return message;
    }

    /** The chain of a journaled output after its licence check, as JournaledMessageOutput.initialize() builds it. */
    private record Chain(StreamOutputJournal journal, StreamOutputBuffer buffer, SenderBuffer<GraylogMessageEvent> senders,
                         StreamOutputJournalReader<GraylogMessageEvent> reader) {
        void stop() {
            reader.stopAsync().awaitTerminated();
            buffer.shutdown();
            senders.shutdown();
            journal.stopAsync().awaitTerminated();
        }
    }

    private static Chain chain(Output output, AbstractOutputSender sender) {
        final Configuration configuration = new Configuration(output.getConfiguration());
        final LocalMetricRegistry metrics = new LocalMetricRegistry();
        final StreamOutputJournal journal = host.getInstance(StreamOutputJournal.Factory.class)
                .create(dataDir.resolve("stream-output").resolve(output.getId()), metrics, JournalConfiguration.fromConfiguration(configuration));
        journal.startAsync().awaitRunning();
        final Set<AbstractOutputTransformer> transformers = host.getInjector().getInstance(Key.get(new TypeLiteral<Set<AbstractOutputTransformer>>() {}));
        final SenderBuffer<GraylogMessageEvent> senders = new SenderBuffer<>(output, GraylogMessageEvent::new, new PipelineHandler(),
                new TransformHandler(configuration, transformers), sender, SenderConfiguration.fromConfiguration(configuration), metrics, journal);
        final StreamOutputJournalReader<GraylogMessageEvent> reader = new StreamOutputJournalReader<>(journal, output, senders);
        reader.startAsync().awaitRunning();
        return new Chain(journal, new StreamOutputBuffer(journal, metrics, 1024, 1, output), senders, reader);
    }

    private static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertThat(System.nanoTime()).as("waited 10 seconds").isLessThan(deadline);
            Thread.sleep(20);
        }
    }

    @Test
    void everyOutputTypeIsRegisteredAndRefusesToStartWithoutALicense() {
        @SuppressWarnings("rawtypes")
        final Map<String, MessageOutput.Factory2> factories = new HashMap<>(host.getInjector()
                .getInstance(Key.get(new TypeLiteral<Map<String, MessageOutput.Factory2<? extends MessageOutput>>>() {})));
        assertThat(factories).containsOnlyKeys(StdOutOutput.class.getName(), TCPOutput.class.getName(), UDPOutput.class.getName(),
                TCPSyslogOutput.class.getName(), BigQueryOutput.class.getName());
        assertThat(factories.get(TCPOutput.class.getName()).getConfig().getRequestedConfiguration().getFields())
                .containsKeys("tcp_output_server", "output_format", "send_buffer_size", "journal_retention_size_mb");

        final OutputRegistry registry = host.getInstance(OutputRegistry.class);
        for (String type : List.of(StdOutOutput.class.getName(), TCPOutput.class.getName(), UDPOutput.class.getName(), TCPSyslogOutput.class.getName())) {
            assertThatThrownBy(() -> registry.getOutputForIdAndStream(output(type, Map.of()), null)).as(type)
                    .isInstanceOf(InsufficientLicenseException.class);
        }
        assertThat(registry.getMessageOutputs()).isEmpty();
    }

    @Test
    void tcpSendsEachMessageInItsFormatAndFrameAndCommitsTheJournal() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            final Output output = output(TCPOutput.class.getName(), Map.of("tcp_output_server", "127.0.0.1",
                    "tcp_output_port", listener.getLocalPort(), "tcp_output_frame_method", "NEWLINE", "output_format", "gelf"));
            final Chain chain = chain(output, new TCPSender(new Configuration(output.getConfiguration()), output,
                    host.getInstance(OutputFailureHandler.class)));
            chain.buffer().insert(message("first"));
            chain.buffer().insert(message("second\nline"));

            final List<String> lines = new ArrayList<>();
            try (Socket socket = listener.accept();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                lines.add(reader.readLine());
                lines.add(reader.readLine());
            }

            final Map<String, Object> first = new ObjectMapper().readValue(lines.get(0), new com.fasterxml.jackson.core.type.TypeReference<>() {});
            assertThat(first).containsEntry("version", "1.1").containsEntry("host", "host-a").containsEntry("short_message", "first")
                    .containsEntry("_user", "jdoe").containsEntry("timestamp", 1735787045.0);
            assertThat(lines.get(1)).contains("\"short_message\":\"second\\nline\"");
            awaitTrue(() -> chain.journal().getCommittedOffset() == 1);
            chain.stop();
        }
    }

    @Test
    void tcpWithTlsVerificationSendsToAServerThatItsTrustFileVouchesFor() throws Exception {
        final SelfSignedCertificate certificate = new SelfSignedCertificate("localhost");
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", certificate.key(), new char[0], new Certificate[]{certificate.cert()});
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        try (ServerSocket listener = sslContext.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(10_000);
            final Output output = output(TCPOutput.class.getName(), Map.of("tcp_output_server", "localhost",
                    "tcp_output_port", listener.getLocalPort(), "tcp_output_frame_method", "NEWLINE", "output_format", "noop",
                    "tls_enabled", true, "tls_verification_enabled", true, "tls_trust_cert_chain_file", certificate.certificate().getPath()));
            final Chain chain = chain(output, new TCPSender(new Configuration(output.getConfiguration()), output,
                    host.getInstance(OutputFailureHandler.class)));
            chain.buffer().insert(message("over tls"));

            try (Socket socket = listener.accept();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                socket.setSoTimeout(10_000);
                assertThat(reader.readLine()).isEqualTo("over tls");
            }
            chain.stop();
        } finally {
            certificate.delete();
        }
    }

    @Test
    void tcpSyslogPutsTheSyslogHeaderOfItsFacilityAndSeverityInFront() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            final Output output = output(TCPSyslogOutput.class.getName(), Map.of("tcp_output_port", listener.getLocalPort(),
                    "tcp_output_frame_method", "OCTET_COUNTING", "output_format", "noop", "output_syslog_facility", "4",
                    "output_syslog_severity", "2"));
            final Chain chain = chain(output, new TCPSyslogSender(new Configuration(output.getConfiguration()), output,
                    host.getInstance(OutputFailureHandler.class)));
            chain.buffer().insert(message("disk full"));

            try (Socket socket = listener.accept()) {
                final String expected = "<34>1 - - - - - - disk full";
                final String frame = expected.length() + " " + expected;
                final byte[] received = socket.getInputStream().readNBytes(frame.length());
                assertThat(new String(received, StandardCharsets.UTF_8)).isEqualTo(frame);
            }
            chain.stop();
        }
    }

    @Test
    void messagesTheDestinationDidNotTakeAreSentAfterARestart() throws Exception {
        final int port;
        try (ServerSocket unused = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = unused.getLocalPort();
        }
        final Output output = output(TCPOutput.class.getName(), Map.of("tcp_output_port", port,
                "tcp_output_frame_method", "NEWLINE", "output_format", "noop"));
        final Chain down = chain(output, new TCPSender(new Configuration(output.getConfiguration()), output,
                host.getInstance(OutputFailureHandler.class)));
        down.buffer().insert(message("kept"));
        awaitTrue(() -> down.senders().getInFlightCount() == 1);
        down.stop();
        assertThat(down.journal().getCommittedOffset()).isEqualTo(Long.MIN_VALUE);

        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            final Chain up = chain(output, new TCPSender(new Configuration(output.getConfiguration()), output,
                    host.getInstance(OutputFailureHandler.class)));
            try (Socket socket = listener.accept();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                assertThat(reader.readLine()).isEqualTo("kept");
            }
            awaitTrue(() -> up.journal().getCommittedOffset() == 0);
            up.stop();
        }
    }

    @Test
    void udpSendsOneDatagramPerMessage() throws Exception {
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(10_000);
            final Output output = output(UDPOutput.class.getName(), Map.of("udp_output_server", "127.0.0.1",
                    "udp_output_port", listener.getLocalPort(), "output_format", "pipeline_message"));
            final Chain chain = chain(output, new UDPSender(new Configuration(output.getConfiguration()), output));
            final Message message = message("raw text");
            message.addField("output_message", "built by a rule");
            chain.buffer().insert(message);
            chain.buffer().insert(message("no rule field"));

            final List<String> datagrams = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                final DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                listener.receive(packet);
                datagrams.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
            assertThat(datagrams).containsExactly("built by a rule", "no rule field");
            chain.stop();
        }
    }

    @Test
    void theJournalIsCommittedOnlyUpToTheFirstMessageNotYetSent() throws Exception {
        final Output output = output(StdOutOutput.class.getName(), Map.of("output_format", "noop", "send_buffer_senders", 2));
        final List<SenderEventAcknowledger> held = new CopyOnWriteArrayList<>();
        final Chain chain = chain(output, new AbstractOutputSender(new Configuration(output.getConfiguration()), output) {
            @Override
            public void doSend(GraylogMessageEvent event, SenderEventAcknowledger acknowledger) {
                held.add(acknowledger);
            }

            @Override
            protected void doShutdown() {
            }
        });
        for (String text : List.of("a", "b", "c")) {
            chain.buffer().insert(message(text));
        }
        awaitTrue(() -> held.size() == 3);
        held.sort((x, y) -> Long.compare(x.getOffset(), y.getOffset()));

        held.get(2).ack();
        held.get(1).ack();
        assertThat(chain.journal().getCommittedOffset()).isEqualTo(Long.MIN_VALUE);
        held.get(0).ack();
        assertThat(chain.journal().getCommittedOffset()).isEqualTo(2);
        chain.stop();
    }
}
