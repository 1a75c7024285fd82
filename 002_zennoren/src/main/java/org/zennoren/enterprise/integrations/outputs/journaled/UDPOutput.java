/*
 * Builds the UDP variant of the journaled output. It differs from its siblings only in the sender
 * it injects and the sender config it contributes. The constructor receives Output and
 * Configuration through assisted injection and forwards them, with the injected journal, buffer,
 * transform and sender collaborators and GraylogMessageEvent::new, to JournaledMessageOutput. The
 * nested factory interfaces fix the base generics to GraylogMessageEvent so Guice can generate
 * their implementations. The pipeline is built and started only by the base initialize(), not by
 * construction.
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
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.UDPSender;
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

public class UDPOutput extends JournaledMessageOutput {

    private static final Logger LOG = LoggerFactory.getLogger(UDPOutput.class);

    /**
     * Serves as both the first and the last Descriptor argument, so it is the label under which
     * this output appears.
     */
    private static final String NAME = "UDP Raw/Plaintext [Enterprise]";

    /**
     * The parameter order differs from the TCP variant (license checker before output service);
     * this is harmless because the super call passes each value by position in the base
     * constructor's order.
     */
    @Inject
    public UDPOutput(@Assisted Output output,
                     @Assisted Configuration configuration,
                     MetricRegistry metricRegistry,
                     @Named("data_dir") Path dataDir,
                     GracefulShutdownService gracefulShutdownService,
                     StreamOutputJournal.Factory streamOutputJournalFactory,
                     JournalReaderFactory streamOutputJournalReaderFactory,
                     StreamOutputBuffer.Factory streamOutputBufferFactory,
                     PipelineHandler pipelineHandler,
                     TransformHandler transformHandler,
                     UDPSender sender,
                     SenderBufferFactory senderBufferFactory,
                     EnterpriseIntegrationsLicenseChecker licenseChecker,
                     OutputService outputService,
                     OutputRegistry outputRegistry) {

        // GraylogMessageEvent::new is the event factory the sender buffer receives, keeping the
        // buffered event type in line with the two nested factories below.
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
            // NAME appears twice, as the first and the fourth argument.
            super(NAME,
                  false,
                  "",
                  NAME);
        }
    }


    /**
     * Assisted factory with covariant returns, so callers get the UDP-specific output, Config and
     * Descriptor types without casting.
     */
    public interface Factory extends MessageOutput.Factory2<UDPOutput> {
        @Override
        UDPOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        UDPOutput.Config getConfig();

        @Override
        UDPOutput.Descriptor getDescriptor();
    }

    /**
     * Supplies UDPSender.Config as the sender config, which adds the UDP sender's fields to the
     * form after the pipeline and transform fields.
     */
    public static class Config extends JournaledMessageOutput.Config {

        @Inject
        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformConfig,
                      UDPSender.Config senderConfig) {
            super(pipelineConfig, transformConfig, senderConfig);
        }

        /**
         * Adds nothing of its own; the base method builds the whole request from the three
         * configs.
         */
        @Override
        public ConfigurationRequest getRequestedConfiguration() {

            return super.getRequestedConfiguration();
        }
    }

    /**
     * Fixes the reader factory's type parameter to GraylogMessageEvent; the base initialize()
     * calls it with the journal, the output and the already-built sender buffer.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(StreamOutputJournal journal,
                                                              Output output,
                                                              SenderBuffer<GraylogMessageEvent> buffer);
    }


    /**
     * GraylogMessageEvent form of the sender buffer factory; the "sender" name on the assisted
     * parameter must match the one on the implementation's constructor for Guice to bind it.
     */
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
