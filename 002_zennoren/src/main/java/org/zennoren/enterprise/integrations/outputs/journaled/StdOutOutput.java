/*
 * Builds a journaled stream output that sends through a StdOutSender. Runtime behaviour is
 * inherited from JournaledMessageOutput, because the class declares no methods of its own. The
 * injected constructor forwards the pipeline and transform handlers, the sender, the journal and
 * buffer factories, and the bookkeeping services. It also passes a GraylogMessageEvent constructor
 * reference for creating events. The nested Factory and Descriptor expose the output to Graylog,
 * and Config forwards the StdOut sender config together with the pipeline and transform configs.
 * The two assisted-inject factory interfaces give the base class typed ways to create its journal
 * reader and sender buffer.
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
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.StdOutSender;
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
 * Differs from the BigQuery and TCP outputs only in its sender type, its config type and NAME.
 */
public class StdOutOutput extends JournaledMessageOutput {

    private static final Logger LOG = LoggerFactory.getLogger(StdOutOutput.class);
    /**
     * Used twice in the Descriptor's super call.
     */
    private static final String NAME = "STDOUT [Enterprise]";

    @Inject
    public StdOutOutput(@Assisted Output output,
                          @Assisted Configuration conf,
                          MetricRegistry metricRegistry,
                          @Named("data_dir")Path dataDir,
                          GracefulShutdownService gracefulShutdownService,
                          StreamOutputJournal.Factory journalFactory,
                          JournalReaderFactory journalReaderFactory,
                          StreamOutputBuffer.Factory streamOutputBufferFactory,
                          PipelineHandler pipelineHandler,
                          TransformHandler transformHandler,
                          StdOutSender sender,
                          SenderBufferFactory senderBufferFactory,
                          OutputService outputService,
                          EnterpriseIntegrationsLicenseChecker licenseChecker,
                          OutputRegistry outputRegistry)
    {

        // The base constructor takes these arguments by position, so reordering them here would
        // misplace dependencies of matching types. GraylogMessageEvent::new is the Disruptor
        // EventFactory used to pre-fill reusable ring-buffer slots.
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
     * Graylog's Factory2 contract with return types narrowed to StdOutOutput and its nested Config
     * and Descriptor.
     */
    public interface Factory extends MessageOutput.Factory2<StdOutOutput> {
        @Override
        StdOutOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        StdOutOutput.Config getConfig();

        @Override
        StdOutOutput.Descriptor getDescriptor();


    }

    /**
     * A pass-through config that owns no fields.
     */
    public static class Config extends JournaledMessageOutput.Config {



        /**
         * Guice injects the pipeline, transform and StdOut sender configs, and all three go
         * straight to the base config in that order.
         */
        @Inject
        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformConfig,
                      StdOutSender.Config senderConfig) {
            super(pipelineConfig,transformConfig,senderConfig);
        }

        /**
         * Adds nothing to the parent's request, so the form consists of whatever
         * JournaledMessageOutput.Config derives from the three component configs.
         */
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }
    }

    /**
     * Assisted-inject factory for the journal reader, which is created from the journal, the
     * output and a SenderBuffer. It is typed to GraylogMessageEvent to match the event factory
     * given to the base class.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(StreamOutputJournal journal, Output output, SenderBuffer<GraylogMessageEvent> senderBuffer);
    }

    /**
     * All eight parameters are assisted, so the caller of create passes each one and the injector
     * contributes nothing.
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
     * Identifies this output type to Graylog, using NAME for two of its arguments and false for
     * another.
     */
    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            super(NAME, false, "", NAME);
        }
    }

}
