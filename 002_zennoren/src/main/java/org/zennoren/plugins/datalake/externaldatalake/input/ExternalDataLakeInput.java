/*
 * Wires an external data lake input together. The same configuration builds both the polling
 * transport and the JSON codec, so the rows the transport reads are decoded by this codec into
 * messages. The Config merges the transport's and the codec's requested settings into one form.
 * The Descriptor registers the input under its display name.
 */
package org.zennoren.plugins.datalake.externaldatalake.input;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;

/**
 * Ingests the new rows of an external data lake table as messages.
 */
public class ExternalDataLakeInput extends MessageInput {
    public static final String NAME = "External Data Lake Filtered Input";

    @Inject
    public ExternalDataLakeInput(MetricRegistry metricRegistry,
                                 @Assisted Configuration configuration,
                                 ExternalDataLakeTransport.Factory transportFactory,
                                 ExternalDataLakeCodec.Factory codecFactory,
                                 LocalMetricRegistry localRegistry,
                                 Config config,
                                 Descriptor descriptor,
                                 ServerStatus serverStatus) {
        // The transport and codec are created here from this input's own configuration, so each
        // input instance gets its own pair and its own polling state.
        super(metricRegistry, configuration, transportFactory.create(configuration), localRegistry,
                codecFactory.create(configuration), config, descriptor, serverStatus);
    }

    @FactoryClass
    public interface Factory extends MessageInput.Factory<ExternalDataLakeInput> {
        @Override
        ExternalDataLakeInput create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Descriptor extends MessageInput.Descriptor {
        @Inject
        public Descriptor() {
            super(NAME, false, "");
        }
    }

    @ConfigClass
    public static class Config extends MessageInput.Config {
        @Inject
        public Config(ExternalDataLakeTransport.Factory transport, ExternalDataLakeCodec.Factory codec) {
            // The form for this input combines the transport's fields, namely data lake id, table
            // and initial look-back, with the codec's, which adds nothing of its own.
            super(transport.getConfig(), codec.getConfig());
        }
    }
}
