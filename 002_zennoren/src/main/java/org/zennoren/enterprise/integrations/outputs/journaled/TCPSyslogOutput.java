/*
 * Wires a TCP syslog sender into the shared journaled output pipeline. The constructor takes the
 * output definition and its configuration as assisted arguments, lets the injector supply
 * everything else, and passes it all to JournaledMessageOutput along with GraylogMessageEvent::new
 * as the event factory. The nested Factory, JournalReaderFactory and SenderBufferFactory tie the
 * generic factories of the base pipeline to this output and to GraylogMessageEvent, so assisted
 * injection can build them. Config adds the TCP sender's settings to the base form, and Descriptor
 * names the output. Nothing runs until the base initialize() is called after construction.
 */
package org.zennoren.enterprise.integrations.outputs.journaled;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.EventFactory;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.outputs.journaled.common.JournaledMessageOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.StreamOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.StreamOutputJournalReader;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.AbstractOutputSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.TCPSyslogSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.TransformHandler;
import org.graylog2.outputs.OutputRegistry;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.streams.OutputService;
import org.graylog2.system.shutdown.GracefulShutdownService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPSyslogOutput extends JournaledMessageOutput {

    private static final Logger LOG = LoggerFactory.getLogger(TCPSyslogOutput.class);

    /**
     * Descriptor passes this as both its first and its last constructor argument, so changing it
     * renames the output everywhere the descriptor is read.
     */
    private static final String NAME = "TCP Syslog [Enterprise]";

    /**
     * Only Output and Configuration vary per instance; the injector fills every other parameter,
     * and the super call below puts them in the base constructor's own order.
     */
    @Inject
    public TCPSyslogOutput(@Assisted Output output,
                           @Assisted Configuration configuration,
                           MetricRegistry metricRegistry,
                           @Named("data_dir") Path dataDir,
                           GracefulShutdownService gracefulShutdownService,
                           StreamOutputJournal.Factory streamOutputJournalFactory,
                           JournalReaderFactory streamOutputJournalReaderFactory,
                           StreamOutputBuffer.Factory streamOutputBufferFactory,
                           PipelineHandler pipelineHandler,
                           TransformHandler transformHandler,
                           TCPSyslogSender sender,
                           SenderBufferFactory senderBufferFactory,
                           OutputService outputService,
                           EnterpriseIntegrationsLicenseChecker licenseChecker,
                           OutputRegistry outputRegistry) {
        // GraylogMessageEvent::new becomes the EventFactory handed to the sender buffer, so
        // buffered events are GraylogMessageEvent, matching the type parameter of both nested
        // factories.
        super(metricRegistry,
              output,
              dataDir,
              configuration,
              streamOutputJournalFactory,
              streamOutputJournalReaderFactory,
              streamOutputBufferFactory,
              gracefulShutdownService,
              pipelineHandler,
              transformHandler,
              sender,
              senderBufferFactory,
              GraylogMessageEvent::new,
              outputService,
              licenseChecker,
              outputRegistry);
    }

    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            // The same NAME is used as the first and the fourth argument.
            super(NAME,
                  false,
                  "",
                  NAME);
        }
    }


    /**
     * Assisted-injection entry point; the covariant return types let the server get a
     * TCPSyslogOutput, its Config and its Descriptor from a single binding.
     */
    public interface Factory extends MessageOutput.Factory2<TCPSyslogOutput> {
        @Override
        TCPSyslogOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        TCPSyslogOutput.Config getConfig();

        @Override
        TCPSyslogOutput.Descriptor getDescriptor();
    }

    /**
     * Passes the TCP sender's Config as the sender part, so the base getRequestedConfiguration
     * appends the TCP fields after the pipeline and transform fields.
     */
    public static class Config extends JournaledMessageOutput.Config {

        @Inject
        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformConfig,
                      TCPSyslogSender.Config senderConfig) {
            super(pipelineConfig, transformConfig, senderConfig);
        }

        /**
         * Delegates unchanged; the form is decided entirely by the three configs given to the base
         * constructor.
         */
        @Override
        public ConfigurationRequest getRequestedConfiguration() {

            return super.getRequestedConfiguration();
        }
    }


    /**
     * Narrows the generic reader factory to GraylogMessageEvent so the injector has a concrete
     * interface to implement; the base class calls create during initialize() with the journal,
     * the output and the sender buffer.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(StreamOutputJournal journal,
                                                              Output output,
                                                              SenderBuffer<GraylogMessageEvent> buffer);
    }


    public interface SenderBufferFactory extends SenderBuffer.Factory<GraylogMessageEvent> {
        @Override
        SenderBuffer<GraylogMessageEvent> create(@Assisted final Output output,
                                                 @Assisted final EventFactory<GraylogMessageEvent> eventFactory,
                                                 @Assisted final PipelineHandler pipelineHandler,
                                                 @Assisted final TransformHandler transformHandler,
                                                 @Assisted("sender") final AbstractOutputSender sender,
                                                 @Assisted final SenderConfiguration senderConfiguration,
                                                 @Assisted final LocalMetricRegistry localMetricRegistry,
                                                 @Assisted final StreamOutputJournal streamOutputJournal);
    }

}
