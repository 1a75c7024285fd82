/*
 * Forwards stream messages to another cluster through an on-disk journal. The constructor checks
 * the license, parses the output configuration, validates the TLS trust file, and then builds the
 * pipeline. The pipeline is a journal buffer that encodes messages and appends them to a
 * per-output journal, and a journal reader that is handed the journal, the configuration and the
 * certificate file. The journal and the reader run as Guava services under one ServiceManager.
 * `write` is the entry point and shares the `isShutdown` flag with the graceful shutdown. The
 * shutdown must stop the reader, close intake, drain the buffer and then stop the journal, in that
 * order.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.ForwarderJournallingMessageHandler;
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.ForwarderMessageSerializerHandler;
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.JournalBuffer;
import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal;
import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournalReader;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.outputs.MessageOutputConfigurationException;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.system.shutdown.GracefulShutdownHook;
import org.graylog2.system.shutdown.GracefulShutdownService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.codahale.metrics.MetricRegistry.name;

/**
 * A Graylog message output that is also a graceful-shutdown hook, so the server's shutdown service
 * can drain it before the process exits.
 */
public class ForwarderOutput extends AbstractModule implements MessageOutput, GracefulShutdownHook {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderOutput.class);

    public static final String NAME = "Cluster-to-Cluster Forwarder Output";

    /**
     * Metric name suffixes that are combined with the output id. The same combined names are built
     * again in doGracefulShutdown to remove the metrics.
     */
    private static final String WRITTEN_BYTES_COUNTER = "writtenBytes";
    private static final String FORWARDED_MESSAGES_METER = "forwardedMessages";
    /**
     * Fallback cluster id used when the cluster configuration has none. When the id equals this
     * value (ignoring case), multi-hop filtering is turned off.
     */
    private static final String UNKNOWN_CLUSTER_ID = "UNKNOWN";
    private final Output output;
    private final GracefulShutdownService gracefulShutdownService;
    private final MetricRegistry metricRegistry;
    private final JournalBuffer journalBuffer;
    private final ServiceManager serviceManager;
    private final ForwarderJournal forwarderJournal;
    private final ForwarderJournalReader journalReader;
    private final ForwarderLicenseChecker forwarderLicenseChecker;
    private final ClusterId clusterId;
    /**
     * True only when the cluster id is known and disable_multi_hop is set. It is fixed for the
     * life of the instance.
     */
    private final boolean checkMultiHop;

    // Guard against ensuring that we're shutdown and don't accidentally take in any future messages during
    // the graceful shutdown process.
    private volatile AtomicBoolean isShutdown = new AtomicBoolean(false);
    /**
     * One meter per output id. It is marked once for each message that passes the filters in
     * write.
     */
    private Meter forwardedMessagesMetric;
    /**
     * Passed both to the startup license check and to the scheduled recurring check.
     */
    public static final String LICENSE_CHECK_FAILED_MESSAGE = "A valid enterprise license was not found for the Forwarder output. A valid license is required to use this feature.";

    @Inject
    public ForwarderOutput(@Assisted Output output,
                           @Assisted Configuration configuration,
                           MetricRegistry metricRegistry,
                           @Named("data_dir") Path dataDir,
                           @Named("scheduler") ScheduledExecutorService scheduler,
                           ServerStatus serverStatus,
                           GracefulShutdownService gracefulShutdownService,
                           ClusterConfigService clusterConfigService,
                           NodeId nodeId,
                           ForwarderLicenseChecker forwarderLicenseChecker) throws MessageOutputConfigurationException {
        // Steps run in a fixed order: register for shutdown, check the license, parse the
        // configuration, validate TLS, then build the journal, buffer and reader, and start the
        // services. Any failure before the services start surfaces as a
        // MessageOutputConfigurationException.
        LOG.info("Launching Forwarder output [{}/{}].", output.getTitle(), output.getId());

        this.output = output;
        this.metricRegistry = metricRegistry;
        this.forwarderLicenseChecker = forwarderLicenseChecker;

        this.gracefulShutdownService = gracefulShutdownService;
        // Registration happens before any validation, so the shutdown service knows this instance
        // from the start of construction.
        this.gracefulShutdownService.register(this);

        // Do an early license check and throw an exception if no valid license is found
        if (!forwarderLicenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new MessageOutputConfigurationException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        LOG.debug("A valid Enterprise License was found.");

        final OutputConfiguration outputConfiguration;
        try {
            // Parsing errors in OutputConfiguration arrive as IllegalArgumentException. They are
            // rewrapped so the caller gets the output-specific exception, with the original
            // message embedded.
            outputConfiguration = new OutputConfiguration(configuration);
        } catch (IllegalArgumentException e) {
            String errorMessage = String.format(Locale.US, "Failed to read configuration variable [%s]", e.getMessage());
            LOG.error(errorMessage, e);
            throw new MessageOutputConfigurationException(errorMessage);
        }

        // Will be null if not enabled
        File certChainFile = null;
        if (outputConfiguration.getEnableTls()) {
            // The configured path is made absolute, so a relative value resolves against the
            // process working directory.
            certChainFile = new File(outputConfiguration.getTlsTrustCertChain())
                    .getAbsoluteFile();

            // If enabled, we are expecting a file and a path must be set
            if (certChainFile.getAbsoluteFile().isDirectory()) {
                throw new MessageOutputConfigurationException("The specified TLS Trusted Certificate Chain File is invalid. The specified path is a directory");
            }

            // The file's existence is checked here, but its contents are not; the reader is given
            // the File as it is.
            if (!certChainFile.exists()) {
                throw new MessageOutputConfigurationException("The specified TLS Trusted Certificate Chain File is invalid. The file does not exist.");
            }
        }

        // The meter name is built from this class, the output id and the suffix, for example
        // ForwarderOutput's class name plus ".abc.forwardedMessages" for output id "abc".
        forwardedMessagesMetric = metricRegistry.meter(name(getClass(), output.getId(), FORWARDED_MESSAGES_METER));

        // Each output gets its own journal directory, for example
        // dataDir/forwarder-journal/forwarder-abc for output id "abc". This keeps two forwarder
        // outputs from sharing segment files.
        final Path forwarderDataDir = dataDir
                .resolve("forwarder-journal")
                .resolve("forwarder-" + output.getId());

        // The journal receives all of its size, age and flush limits from the parsed
        // configuration. It also receives the shared scheduler and the server status.
        this.forwarderJournal = new ForwarderJournal(forwarderDataDir, scheduler,
                outputConfiguration.getSegmentSize(), outputConfiguration.getSegmentAge(),
                outputConfiguration.getRetentionSize(), outputConfiguration.getRetentionAge(),
                outputConfiguration.getFlushInterval(), outputConfiguration.getFlushAge(),
                metricRegistry, serverStatus, output.getId());

        // Multi-hop checking is only possible when the cluster id is known.
        this.clusterId = clusterConfigService.getOrDefault(ClusterId.class, ClusterId.create(UNKNOWN_CLUSTER_ID));
        // Example: if the stored cluster id is "unknown" or absent, this is false whatever
        // disable_multi_hop says. If the id is a real value and the flag is set, this is true.
        this.checkMultiHop = !this.clusterId.clusterId().equalsIgnoreCase(UNKNOWN_CLUSTER_ID) && outputConfiguration.getDisableMultiHop();

        // Counter named after the journalling handler class and the output id. doGracefulShutdown
        // removes the same name.
        final Counter writtenBytesCounter = metricRegistry.counter(name(ForwarderJournallingMessageHandler.class, output.getId(), WRITTEN_BYTES_COUNTER));
        // The journalling handler is given the byte counter and the journal. The encoder handler
        // is given the local cluster and node ids. The buffer runs these two handlers with the
        // configured buffer size and handler count.
        var messageHandler = new ForwarderJournallingMessageHandler(writtenBytesCounter, forwarderJournal);
        var encoderHandler = new ForwarderMessageSerializerHandler(this.clusterId, nodeId);
        this.journalBuffer = new JournalBuffer(encoderHandler,
                messageHandler,
                metricRegistry,
                output.getId(),
                outputConfiguration.getBufferSize(),
                outputConfiguration.getNumberOfHandlers());

        // certChainFile is null when TLS is disabled, and an absolute, existing, non-directory
        // file when it is enabled.
        this.journalReader = new ForwarderJournalReader(forwarderJournal, metricRegistry, output.getId(), outputConfiguration, certChainFile);

        List<Service> services = new ArrayList<>();
        services.add(forwarderJournal);
        services.add(journalReader);
        // Only the journal and the reader are managed here. The journal buffer is not a Service
        // and is shut down separately in doGracefulShutdown.
        serviceManager = new ServiceManager(services);
        // startAsync does not wait, so write can be called and the buffer can fill before both
        // services report running.
        serviceManager.startAsync();

        // After the startup check passes, the license is re-checked periodically. This scheduler
        // is shut down at the end of doGracefulShutdown.
        forwarderLicenseChecker.scheduleLicenseCheck(LICENSE_CHECK_FAILED_MESSAGE);

        LOG.info("Launched Forwarder output [{}/{}] successfully.", output.getTitle(), output.getId());
    }

    // This method, "doGracefulShutdown" is not supposed to be changed without a good grasp on what the graceful
    // shutdown process does. We absolutely need to drain all of the buffers and properly flush the journal in
    // order to ensure no messages get dropped.
    @Override
    public void doGracefulShutdown() {
        LOG.info("Beginning shutdown for output [{} ({})]", output.getTitle(), output.getId());

        /*
        The general order of operations here needs to be:
        1. Stop the journal reader from reading messages
        2. Stop all message processing.
        This is why we set the "isShutdown" flag to prevent any further messages from being read in.
        3. Flush the journal of any dirty messages or remaining data
        */
        LOG.debug("Draining forwarder write buffer.");
        try {
            // Stop reading from the journal
            LOG.debug("Shutting down journal reader");
            // awaitTerminated blocks until the reader has fully stopped. No reads are still in
            // flight when intake closes.
            journalReader.stopAsync().awaitTerminated();

            // We don't want to receive any incoming messages during the shutdown process. The sequence of events here
            // is *very* important. See the ForwarderOutput.write method for more details.
            LOG.debug("Messages will no longer be accepted beyond this point in the shutdown sequence.");
            // From here on, every call to write returns immediately, so nothing new enters the
            // buffer while it is being drained.
            isShutdown.set(true);

            LOG.debug("Shutting down journal buffer");
            // The buffer is drained while the journal is still running, so buffered messages can
            // still be appended to it.
            journalBuffer.shutdown();
        } catch (Exception e) {
            LOG.error("Error shutting down services", e);
        } finally {
            LOG.debug("Shutting down journal");
            // This sits in finally, so the journal is stopped and flushed even if stopping the
            // reader or draining the buffer throws.
            forwarderJournal.stopAsync().awaitTerminated();
        }

        // The names must match the ones used when the metrics were created. Removing them lets a
        // later instance with the same output id register fresh metrics.
        metricRegistry.remove(name(getClass(), output.getId(), FORWARDED_MESSAGES_METER));
        metricRegistry.remove(name(ForwarderJournallingMessageHandler.class, output.getId(), WRITTEN_BYTES_COUNTER));

        forwarderLicenseChecker.shutdownLicenseCheckScheduler();
    }

    @Override
    public void stop() {
        // An intentional stop runs the same drain sequence as a server shutdown. It then leaves
        // the hook list so the shutdown service does not run the sequence a second time.
        doGracefulShutdown();
        // Outside the normal shutdown process, we need to remove this instance of ForwarderOutput from the
        // GracefulShutdownService when there's an intentional shutdown event.
        // Here we catch the IllegalStateException thrown when unregistering is not possible.
        try {
            // Unregistering can throw IllegalStateException. It is logged at debug level and
            // ignored because the output has already been drained.
            gracefulShutdownService.unregister(this);
        } catch (IllegalStateException e) {
            LOG.debug("Couldn't unregister from graceful shutdown service: {}", e.getMessage());
        }
    }

    @Override
    public boolean isRunning() {
        // The best idea here is most likely to always return true.
        return true;
    }

    @Override
    public void write(Message message) {
        // The flag is set by doGracefulShutdown only after the reader has stopped. A message
        // arriving after that point is dropped silently rather than buffered.
        if (isShutdown.get()) {
            return;
        }

        if (checkMultiHop) {
            // A message with no source cluster id field passes. A message from another cluster is
            // dropped. Example: local id "abc" with field "XYZ" is dropped, while field "ABC"
            // passes because the comparison ignores case.
            String remoteClusterId = message.getFieldAs(String.class, "gl2_source_cluster_id");
            if (remoteClusterId != null && !clusterId.clusterId().equalsIgnoreCase(remoteClusterId)) {
                LOG.debug("Ignore multi-hop forwarding from cluster {}", remoteClusterId);
                return;
            }
        }

        // The meter is marked only after both filters pass, so it counts accepted messages rather
        // than every call.
        forwardedMessagesMetric.mark();

        // Insertion hands the message to the buffer's encode-then-journal handlers. It is not
        // written to the journal synchronously here.
        journalBuffer.insert(message);
    }

    @Override
    public void write(List<Message> messages) {
        LOG.debug("Write multiple method called.");

        // Each message goes through the single-message path, so the shutdown flag and the
        // multi-hop filter apply per message. If shutdown begins partway through a list, the
        // remaining messages are dropped.
        for (var msg : messages) {
            write(msg);
        }
    }

    public interface Factory extends MessageOutput.Factory2<ForwarderOutput> {

        @Override
        ForwarderOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    /**
     * Declares the fields shown when configuring this output. Each key names the value stored in
     * the Configuration that the constructor later parses.
     */
    public static class Config extends MessageOutput.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            ConfigurationRequest configurationRequest = new ConfigurationRequest();

            final List<ConfigurationField> fields = new ArrayList<>();
            fields.add(new TextField(
                    "hostname",
                    "Hostname",
                    "",
                    "The destination host name or IP address where the Forwarder input is running.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );
            // 13301 is only the form's default port. Any value marked as a port number can be
            // entered.
            fields.add(new NumberField(
                    "port",
                    "Port",
                    13301,
                    "The destination port that the Forwarder input is listening on.",
                    ConfigurationField.Optional.NOT_OPTIONAL,
                    NumberField.Attribute.IS_PORT_NUMBER)
            );

            fields.add(new BooleanField(
                    "enable_compression",
                    "Enable Compression",
                    false,
                    "The option to compress messages when they are transported")
            );

            // Size and age values are entered as text such as "100mb" or "1h", and their parsing
            // is left to OutputConfiguration.
            fields.add(new TextField(
                    "message_journal_segment_size",
                    "Journal Segment Size",
                    "100mb",
                    "The soft maximum for the size of a segment file in the log.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            fields.add(new TextField(
                    "message_journal_segment_age",
                    "Journal Segment Age",
                    "1h",
                    "The disk journal segment age.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            fields.add(new TextField(
                    "message_journal_max_size ",
                    "Maximum Journal Size",
                    "5gb",
                    "The maximum size for the disk journal.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            fields.add(new TextField(
                    "message_journal_max_age",
                    "Maximum Journal Message Age",
                    "12h",
                    "The maximum time that a message will be stored in the disk journal.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            // Counts messages, not bytes. With the default, a flush is forced after 1,000,000
            // writes unless the flush age triggers one sooner.
            fields.add(new NumberField(
                    "message_journal_flush_interval",
                    "Journal Message Flush Interval",
                    1_000_000,
                    "The number of messages that can be written to the log before a flush is forced.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            fields.add(new TextField(
                    "message_journal_flush_age",
                    "Maximum Journal Flush Age",
                    "1m",
                    "The amount of time the log can have dirty data before a flush is forced.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            // This field sets the pre-journal buffer size that the constructor passes to
            // JournalBuffer, and "encoders" sets that buffer's handler count.
            fields.add(new NumberField(
                    "buffer_size",
                    "Journal Buffer Size",
                    1024,
                    "The size of the pre-journal buffer. This number must be a power of two.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            fields.add(new NumberField(
                    "encoders",
                    "Number of Handlers Journal Buffer Encoders",
                    3,
                    "The number of concurrent journal encoders. This is a fast operation. A low number (3) is probably acceptable.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            // The send-side fields (send_buffer_size, send_encoders, senders, request_timeout and
            // max read batch size) are used after the journal. They are read through the
            // OutputConfiguration that the constructor hands to the journal reader.
            fields.add(new NumberField(
                    "send_buffer_size",
                    "Send Buffer Size",
                    1024,
                    "The size of the post-journal send buffer. This number must be a power of two.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            fields.add(new NumberField(
                    "send_encoders",
                    "Sender Encoders",
                    3,
                    "The number of concurrent send encoders. This is a fast operation. A low number (3) is probably acceptable.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            fields.add(new NumberField(
                    "senders",
                    "Concurrent Network Senders",
                    1,
                    "The number of concurrent network senders. Use multiple senders to increase throughput. " +
                            "This number generally should not exceed the number of cores on a machine.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            fields.add(new NumberField(
                    "request_timeout",
                    "GRPC Request Timeout",
                    10_000,
                    "Request timeout for GRPC in milliseconds",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            fields.add(new NumberField(
                    "message_journal_max_read_batch_size",
                    "Maximum Journal Read Batch Size",
                    500,
                    "The maximum number of messages read from the journal at once.",
                    ConfigurationField.Optional.NOT_OPTIONAL)
            );

            // Optional because the constructor checks this path only when enable_tls is true.
            fields.add(new TextField(
                    "tls_trust_cert_chain",
                    "TLS Trusted Certificate Chain File",
                    "",
                    "Path to the trusted certificate chain file for verifying the remote endpoint's certificate. " +
                            "The file should contain an X.509 certificate collection in PEM format.",
                    ConfigurationField.Optional.OPTIONAL)
            );

            fields.add(new BooleanField("enable_tls",
                    "Enable TLS",
                    false,
                    "Option to enable TLS."
            ));

            // This takes effect only when the cluster id is known, as computed into checkMultiHop
            // in the constructor.
            fields.add(new BooleanField(
                    "disable_multi_hop",
                    "Disable multi-hop",
                    false,
                    "Prevent forwarding of an already forwarded message"
            ));

            configurationRequest.addFields(fields);

            return configurationRequest;
        }
    }

    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            // Uses NAME both as the display name and as the human-readable name, with the boolean
            // flag set to false and an empty link.
            super(ForwarderOutput.NAME, false, "", NAME);
        }
    }
}
