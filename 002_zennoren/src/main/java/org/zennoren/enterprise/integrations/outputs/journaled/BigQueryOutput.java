/*
 * Builds a journaled stream output that sends through a BigQuerySender. The class adds no methods,
 * so all of its runtime behaviour comes from JournaledMessageOutput. Its Guice-built constructor
 * hands every collaborator to the base class, along with a GraylogMessageEvent constructor
 * reference as the event factory. The nested Factory, Config and Descriptor let Graylog create the
 * output and describe its settings. JournalReaderFactory and SenderBufferFactory are
 * assisted-inject factories fixed to GraylogMessageEvent, and the constructor passes them on so
 * the base class can build its journal reader and sender buffer.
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
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.BigQuerySender;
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

/**
 * Compared with the other journaled outputs, only the sender type, its config type and the display
 * name differ.
 */
public class BigQueryOutput extends JournaledMessageOutput {

    private static final Logger LOG = LoggerFactory.getLogger(BigQueryOutput.class);
    /**
     * Passed as both the first and last argument of the Descriptor's super constructor.
     */
    private static final String NAME = "Google Cloud BigQuery [Enterprise]";

    @Inject
    public BigQueryOutput(@Assisted Output output,
                          @Assisted Configuration conf,
                          MetricRegistry metricRegistry,
                          @Named("data_dir")Path dataDir,
                          GracefulShutdownService gracefulShutdownService,
                          StreamOutputJournal.Factory journalFactory,
                          JournalReaderFactory journalReaderFactory,
                          StreamOutputBuffer.Factory streamOutputBufferFactory,
                          PipelineHandler pipelineHandler,
                          TransformHandler transformHandler,
                          BigQuerySender sender,
                          SenderBufferFactory senderBufferFactory,
                          OutputService outputService,
                          EnterpriseIntegrationsLicenseChecker licenseChecker,
                          OutputRegistry outputRegistry)
    {

        // Arguments are positional, so their order must follow the JournaledMessageOutput
        // constructor. GraylogMessageEvent::new acts as the Disruptor EventFactory that creates
        // the event objects a ring buffer pre-allocates and reuses.
        super(metricRegistry,output,dataDir,conf,
                journalFactory,
                journalReaderFactory,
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

    /**
     * Graylog's Factory2 contract, narrowed to this class. The covariant return types let callers
     * of getConfig and getDescriptor get the BigQuery-specific nested classes without casting.
     */
    public interface Factory extends MessageOutput.Factory2<BigQueryOutput> {
        @Override
        BigQueryOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        BigQueryOutput.Config getConfig();

        @Override
        BigQueryOutput.Descriptor getDescriptor();


    }

    /**
     * Keeps no state of its own and only forwards its three component configs to the base config.
     */
    public static class Config extends JournaledMessageOutput.Config {


        /**
         * Guice injects the pipeline, transform and BigQuery sender configs. The sender config
         * type is what links this output's settings to BigQuery.
         */
        @Inject
        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformConfig,
                      BigQuerySender.Config senderConfig) {
            super(pipelineConfig,transformConfig,senderConfig);

        }



        /**
         * Returns the base request unchanged, so the offered settings are exactly what
         * JournaledMessageOutput.Config builds from the three component configs.
         */
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }



    }

    /**
     * Assisted-inject factory for a reader built from a journal, the output and a SenderBuffer of
     * GraylogMessageEvent. Its event type must match the GraylogMessageEvent factory given to the
     * base class.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(StreamOutputJournal journal, Output output, SenderBuffer<GraylogMessageEvent> senderBuffer);

    }

    /**
     * Every create argument is assisted, so whoever calls create supplies all of them and Guice
     * adds none.
     */
    public interface SenderBufferFactory extends SenderBuffer.Factory<GraylogMessageEvent> {
        @Override
        SenderBuffer<GraylogMessageEvent> create(@Assisted Output output,
                                                 @Assisted EventFactory<GraylogMessageEvent> eventFactory,
                                                 @Assisted PipelineHandler pipelineHandler,
                                                 @Assisted TransformHandler transformHandler,
                                                 @Assisted("sender") AbstractOutputSender sender,
                                                 @Assisted SenderConfiguration senderConfiguration,
                                                 @Assisted LocalMetricRegistry localMetricRegistry,
                                                 @Assisted StreamOutputJournal journal);
    }

    /**
     * Describes this output type to Graylog, using NAME in two argument positions and false in
     * another.
     */
    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            super(NAME, false, "", NAME);
        }
    }

}
