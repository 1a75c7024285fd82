/*
 * Runs one journaled stream output through a fixed lifecycle. Construction only stores
 * collaborators, registers a per-output metric registry and derives the journal directory.
 * initialize() checks the license, builds the journal, sender buffer, journal reader and output
 * buffer in dependency order, then starts the journal and reader. write() hands messages to the
 * output buffer, which feeds the journal; the reader passes journal entries to the sender buffer,
 * which is given the pipeline, the transform handler and the sender. doGracefulShutdown(), reached
 * through stop() or the shutdown service, tears these down and deletes the journal directory only
 * once the output no longer exists.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.EventFactory;

import jakarta.inject.Inject;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.StreamOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.StreamOutputJournalReader;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.JournalConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.AbstractOutputSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.AbstractOutputTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.TransformHandler;
import org.graylog2.database.NotFoundException;
import org.graylog2.outputs.OutputRegistry;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.outputs.InsufficientLicenseException;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.streams.OutputService;
import org.graylog2.system.shutdown.GracefulShutdownHook;
import org.graylog2.system.shutdown.GracefulShutdownService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Journaled Outputs.
 * <p>
 * This provides an opinionated journal including the following components:
 * <ul>
 *     <li>A Journal ({@link StreamOutputJournal}) to store the messages</li>
 *     <li>A Receiving Buffer, used to ingress the messages from the {@link org.graylog2.streams.StreamOutputRouter} into the local journal</li>
 *     <li>An Output Rewriting Transform pipeline ({@link AbstractOutputTransformer}) to transform the messages before sending</li>
 *     <li>An Output Sender ({@link AbstractOutputSender}) to convert the messages to bytes and send them out over the wire.</li>
 * </ul>
 * <p>
 * Additionally, this base class provides the ability verify that the output is authorized as a part of an Enterprise License.
 */
public abstract class JournaledMessageOutput implements MessageOutput, GracefulShutdownHook {

    private static final Logger LOG = LoggerFactory.getLogger(JournaledMessageOutput.class);

    /**
     * Formatted with the output title both for the immediate check in initialize() and for the
     * scheduled check, so every report carries the same text.
     */
    private static final String LICENSE_CHECK_FAILED_MESSAGE = "The output \"%s\" has been stopped because a valid enterprise license was not found. A valid license is required to use this feature.";
    private final MetricRegistry metricRegistry;
    private final Output output;
    private final OutputService outputService;
    private final GracefulShutdownService gracefulShutdownService;
    /**
     * Set true only at the end of initialize() and set false part-way through shutdown, after the
     * sending side stops and before the output buffer is closed.
     */
    private final AtomicBoolean isRunning;
    /**
     * MetricRegistry.name joins the concrete class name and the output id, e.g. id abc123 on the
     * TCP output gives
     * org.zennoren.enterprise.integrations.outputs.journaled.TCPSyslogOutput.abc123; used both to
     * register and to remove this output's metrics.
     */
    private final String metricPrefix;
    private final Configuration configuration;
    private final StreamOutputJournal.Factory streamOutputJournalFactory;
    private final StreamOutputJournalReader.Factory<GraylogMessageEvent> streamOutputJournalReaderFactory;
    private final StreamOutputBuffer.Factory streamOutputBufferFactory;
    private final PipelineHandler pipelineHandler;
    private final TransformHandler transformHandler;
    private final AbstractOutputSender sender;
    private final SenderBuffer.Factory<GraylogMessageEvent> senderBufferFactory;
    private final EventFactory<GraylogMessageEvent> eventFactory;
    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    /**
     * One directory per output id under data_dir; only handleJournalDiskCleanup deletes it.
     */
    private final Path journalPath;
    private final LocalMetricRegistry localMetricRegistry;
    private final OutputRegistry outputRegistry;
    /**
     * These four stay null until initialize() assigns them, so write() and doGracefulShutdown()
     * expect initialize() to have run first.
     */
    private StreamOutputJournal streamOutputJournal;
    private StreamOutputJournalReader<GraylogMessageEvent> streamOutputJournalReader;
    private StreamOutputBuffer streamOutputBuffer;
    private SenderBuffer<GraylogMessageEvent> senderBuffer;

    public JournaledMessageOutput(final MetricRegistry metricRegistry,
                                  final Output output,
                                  final Path dataDir,
                                  final Configuration configuration,
                                  final StreamOutputJournal.Factory streamOutputJournalFactory,
                                  final StreamOutputJournalReader.Factory<GraylogMessageEvent> streamOutputJournalReaderFactory,
                                  final StreamOutputBuffer.Factory streamOutputBufferFactory,
                                  GracefulShutdownService gracefulShutdownService,
                                  final PipelineHandler pipelineHandler,
                                  final TransformHandler transformHandler,
                                  final AbstractOutputSender sender,
                                  final SenderBuffer.Factory<GraylogMessageEvent> senderBufferFactory,
                                  final EventFactory<GraylogMessageEvent> eventFactory,
                                  final OutputService outputService,
                                  final EnterpriseIntegrationsLicenseChecker licenseChecker,
                                  final OutputRegistry outputRegistry) {

        this.metricPrefix = MetricRegistry.name(this.getClass(), output.getId());
        this.configuration = configuration;
        this.streamOutputJournalFactory = streamOutputJournalFactory;
        this.streamOutputJournalReaderFactory = streamOutputJournalReaderFactory;
        this.streamOutputBufferFactory = streamOutputBufferFactory;
        this.pipelineHandler = pipelineHandler;
        this.transformHandler = transformHandler;
        this.sender = sender;
        this.senderBufferFactory = senderBufferFactory;
        this.eventFactory = eventFactory;
        this.licenseChecker = licenseChecker;
        this.outputRegistry = outputRegistry;
        this.localMetricRegistry = new LocalMetricRegistry();

        // Places the local registry under the prefix, so doGracefulShutdown can later remove its
        // metrics by that prefix alone.
        metricRegistry.register(this.metricPrefix, localMetricRegistry);

        this.metricRegistry = metricRegistry;
        this.output = output;
        // For example, output id abc123 gives data_dir/stream-output/abc123.
        this.journalPath = dataDir.resolve("stream-output").resolve(output.getId());
        this.isRunning = new AtomicBoolean(false);
        this.outputService = outputService;
        this.gracefulShutdownService = gracefulShutdownService;
    }

    /**
     * Performs several checks and initializations to prepare the journal/output buffer/transformer/sender of this output.
     *
     * @throws InsufficientLicenseException - if a valid enterprise license can't be found
     */
    public void initialize() throws InsufficientLicenseException {

        // The guard blocks only while the flag is true; once doGracefulShutdown has cleared it,
        // this check passes again.
        if (this.isRunning.get()) {
            throw new IllegalStateException("Output has already been initialized.");
        }

        // The same text is the checker's message and the exception message; on failure nothing has
        // been created or registered yet.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE.formatted(output.getTitle()), false)) {
            throw new InsufficientLicenseException(LICENSE_CHECK_FAILED_MESSAGE.formatted(output.getTitle()));
        }

        LOG.debug("A valid Enterprise License was found.");

        // The journal is created first because the sender buffer, the reader and the output buffer
        // all take it; its settings are read from this output's Configuration.
        streamOutputJournal = streamOutputJournalFactory.create(this.journalPath,
                                                                this.localMetricRegistry,
                                                                JournalConfiguration.fromConfiguration(this.configuration));

        // The sender buffer must exist before the reader, which takes it as its target; its sender
        // settings also come from the output's Configuration.
        senderBuffer = senderBufferFactory.create(this.output,
                                                  eventFactory,
                                                  pipelineHandler,
                                                  transformHandler,
                                                  sender,
                                                  SenderConfiguration.fromConfiguration(this.configuration),
                                                  this.localMetricRegistry,
                                                  this.streamOutputJournal);

        streamOutputJournalReader = streamOutputJournalReaderFactory.create(streamOutputJournal,
                                                                            output,
                                                                            senderBuffer);

        // The values 4096 and 1 are fixed here, not read from configuration; the output buffer
        // gets the same journal the reader reads.
        streamOutputBuffer = streamOutputBufferFactory.create(streamOutputJournal,
                                                              this.localMetricRegistry,
                                                              4096,
                                                              1,
                                                              this.output);

        // Registered only after every component exists, so a shutdown started by the service finds
        // all four fields assigned.
        gracefulShutdownService.register(this);

        // A later failed check does not throw here; instead the callback removes this output from
        // the output registry.
        licenseChecker.scheduleLicenseCheck(LICENSE_CHECK_FAILED_MESSAGE.formatted(output.getTitle()),
                                            () -> this.outputRegistry.removeOutput(this.output));

        // The flag is set before the services start; startAsync returns without waiting, so
        // isRunning() may report true before the journal and reader are fully up.
        isRunning.set(true);
        streamOutputJournal.startAsync();
        streamOutputJournalReader.startAsync();
    }

    /**
     * Determines if the output is running.
     * This only returns a simple {@link AtomicBoolean#get()} invocation.
     *
     * @return - true if the output is running and available, false otherwise.
     */
    @Override
    public boolean isRunning() {
        return this.isRunning.get();
    }

    /**
     * Provides the mechanism to accept the message from the {@link org.graylog2.streams.StreamOutputRouter}
     *
     * @param message - the message to process
     */
    @Override
    public void write(Message message) {
        // Only hands the message to the output buffer; journaling and sending happen later in the
        // other components.
        streamOutputBuffer.insert(message);
    }

    /**
     * Provides the mechanism to accept a batch of messages from the {@link org.graylog2.streams.StreamOutputRouter}
     *
     * @param messages - the messages to process
     */
    @Override
    public void write(List<Message> messages) {
        // Inserts each message separately in list order; an empty list inserts nothing.
        messages.forEach(streamOutputBuffer::insert);
    }

    /**
     * Stops the output by running the graceful shutdown and unregistering from the graceful shutdown service.
     */
    @Override
    public void stop() {
        // Teardown runs before unregistering, so the hook stays registered until the output is
        // down.
        doGracefulShutdown();
        try {
            // An IllegalStateException from the service is logged at debug level only, so stop()
            // still returns normally.
            gracefulShutdownService.unregister(this);
        } catch (IllegalStateException e) {
            LOG.debug("Couldn't unregister from graceful shutdown service: {}", e.getMessage());
        }
    }

    /**
     * Provides the base configuration for the Journaled Outputs.
     * This also takes inputs from assisted injection for configurable outputs.
     */
    @ConfigClass
    public static class Config extends MessageOutput.Config {
        /**
         * Any of these three may be null; getRequestedConfiguration skips a null one.
         */
        private final AbstractOutputTransformer.Config transformerConfig;
        private final AbstractOutputSender.Config senderConfig;
        private final PipelineHandler.Config pipelineConfig;

        @Inject
        public Config(@Assisted final PipelineHandler.Config pipelineConfig,
                      @Assisted final AbstractOutputTransformer.Config transformerConfig,
                      @Assisted final AbstractOutputSender.Config senderConfig) {
            this.pipelineConfig = pipelineConfig;
            this.transformerConfig = transformerConfig;
            this.senderConfig = senderConfig;
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration() {

            // The base fields come first: the sender and journal settings that initialize() reads
            // back through SenderConfiguration and JournalConfiguration.fromConfiguration.
            final ConfigurationRequest cr = super.getRequestedConfiguration();

            cr.addFields(SenderConfiguration.configurationFields());
            cr.addFields(JournalConfiguration.configurationFields());

            //Add the configurable fields from the optional provided configurations
            if (null != pipelineConfig) {
                // Only each sub-config's field map is merged, in pipeline, transformer, sender
                // order.
                cr.putAll(pipelineConfig.getRequestedConfiguration().getFields());
            }

            if (null != transformerConfig) {
                cr.putAll(transformerConfig.getRequestedConfiguration().getFields());
            }

            if (null != senderConfig) {
                cr.putAll(senderConfig.getRequestedConfiguration().getFields());
            }

            return cr;
        }
    }

    /**
     * Provides the shutdown sequence for the output.
     */
    public void doGracefulShutdown() {
        LOG.info("Beginning shutdown for output [{} ({})]", output.getTitle(), output.getId());

        try {

            LOG.debug("Stopping to read from the journal");
            // Reading is switched off first and the sender buffer shut down next, so the reader
            // stops passing entries before its target closes.
            streamOutputJournalReader.setReadingPermitted(false);
            senderBuffer.shutdown();

            LOG.debug("Messages will no longer be accepted beyond this point in the shutdown sequence.");
            // Cleared once the sending side is stopped and before the receiving output buffer is
            // shut down.
            isRunning.set(false);

            LOG.debug("Shutting down journal buffer");
            streamOutputBuffer.shutdown();

            // The reader service is stopped only after both buffers are down; awaitTerminated
            // blocks until it has finished.
            streamOutputJournalReader.stopAsync().awaitTerminated();

        } catch (Exception e) {
            // Any exception skips the rest of the try block but is only logged, so the journal is
            // still stopped in finally.
            LOG.error("Error shutting down services", e);
        } finally {
            LOG.debug("Shutting down journal");
            // The journal stops last, after every component that reads or writes it, and disk
            // cleanup runs only after it has terminated.
            streamOutputJournal.stopAsync().awaitTerminated();
            handleJournalDiskCleanup();
        }

        // Reached when the finally block completes normally; removes every metric whose name
        // starts with metricPrefix.
        metricRegistry.removeMatching(MetricFilter.startsWith(metricPrefix));
    }

    /**
     * Cleans up the on-disk representation of the journal if the output has been deleted instead of simply stopped.
     */
    private void handleJournalDiskCleanup() {
        try {
            // A successful load means the output was only stopped, not deleted, so the journal
            // directory stays on disk.
            outputService.load(this.output.getId());
            LOG.trace("Output [{}/{}] still tracked by OutputService, no disk cleanup", this.output.getTitle(), this.output.getId());
        } catch (NotFoundException nfe) {
            LOG.info("Output [{}/{}] has been deleted, cleaning up on-disk journal [{}]", this.output.getTitle(), this.output.getId(), this.journalPath);
            try {
                // Removes the directory and its contents; failures are logged, not rethrown, so
                // shutdown goes on to metric removal.
                FileUtils.deleteDirectory(this.journalPath.toFile());
            } catch (Exception ex) {
                LOG.error("Problem cleaning up on-disk journal [{}]", this.journalPath, ex);
            }
        }
    }

}
