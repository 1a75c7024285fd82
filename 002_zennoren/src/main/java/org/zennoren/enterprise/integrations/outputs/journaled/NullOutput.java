/*
 * Builds a journaled output that has no pipeline handler, transform handler or sender. The
 * constructor passes null in those three positions to JournaledMessageOutput, along with the
 * journal, stream-buffer and sender-buffer factories, a GraylogMessageEvent event factory and the
 * output bookkeeping services. Config likewise passes three nulls to the base config. The Factory,
 * Descriptor and the two assisted-inject factory interfaces otherwise follow the same shape as the
 * other journaled outputs, fixed to GraylogMessageEvent.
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
 * Adds no methods, so everything it does at runtime comes from the base class working with null
 * components.
 */
public class NullOutput extends JournaledMessageOutput {

    private static final Logger LOG = LoggerFactory.getLogger(NullOutput.class);
    /**
     * Passed as both the first and last argument of the Descriptor's super constructor.
     */
    private static final String NAME = "NULL [Enterprise]";


    /**
     * Unlike the other outputs it asks Guice for no PipelineHandler, TransformHandler or sender,
     * so building it needs no bindings for those. Output and Configuration come from the caller of
     * Factory.create.
     */
    @Inject
    public NullOutput(@Assisted Output output,
                          @Assisted Configuration conf,
                          MetricRegistry metricRegistry,
                          @Named("data_dir")Path dataDir,
                          GracefulShutdownService gracefulShutdownService,
                          StreamOutputJournal.Factory journalFactory,
                          JournalReaderFactory journalReaderFactory,
                          StreamOutputBuffer.Factory streamOutputBufferFactory,

                          SenderBufferFactory senderBufferFactory,
                          OutputService outputService,
                          EnterpriseIntegrationsLicenseChecker licenseChecker,
                          OutputRegistry outputRegistry) {

        // The three nulls fill the pipeline handler, transform handler and sender positions. Any
        // base-class change that starts using those values will reach this output as null.
        super(metricRegistry,output,dataDir,conf,
                journalFactory,
                journalReaderFactory,
                streamOutputBufferFactory,
                gracefulShutdownService,
                null,
                null,
                null,
                senderBufferFactory,
                GraylogMessageEvent::new,
                outputService,
                licenseChecker,
                outputRegistry);
    }

    /**
     * Graylog's Factory2 contract, narrowed so getConfig and getDescriptor return NullOutput's own
     * nested types.
     */
    public interface Factory extends MessageOutput.Factory2<NullOutput> {
        @Override
        NullOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        NullOutput.Config getConfig();

        @Override
        NullOutput.Descriptor getDescriptor();
    }

    /**
     * Holds no state and supplies no component configs.
     */
    public static class Config extends JournaledMessageOutput.Config {



        public Config() {
            super(null,null,null);
        }

        /**
         * Returns the base request unchanged, so the settings offered are what the base config
         * yields when all three component configs are null.
         */
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }
    }

    /**
     * Assisted-inject factory for a reader built from the journal, the output and a SenderBuffer
     * of GraylogMessageEvent, matching the event factory given to the base class.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(StreamOutputJournal journal, Output output, SenderBuffer<GraylogMessageEvent> senderBuffer);
    }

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
     * Describes this output type to Graylog with NAME in two argument positions and false in
     * another.
     */
    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            super(NAME, false, "", NAME);
        }
    }

}
