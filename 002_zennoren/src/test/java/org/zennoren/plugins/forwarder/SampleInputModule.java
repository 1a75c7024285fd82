/*
 * Registers a stub message input type and binds the named boolean constant
 * forwarder_service_autostart, so an injector built with this module can create inputs of that
 * type and read the flag. The input reads nothing, because its transport's launch and stop are
 * empty and its codec only reports a name and the configuration it was built with. Instances come
 * from assisted injection through the nested Factory, with Config and Descriptor injected beside
 * the assisted configuration.
 */
package org.zennoren.plugins.forwarder;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.inject.name.Names;
import jakarta.inject.Inject;

import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;

/**
 * What the server around the forwarder module gives it in a test: one input type that profiles can
 * hold, and the bootstrap flag forwarder_service_autostart.
 */
public class SampleInputModule extends PluginModule {
    /**
     * Value bound to the named constant; it is fixed at construction, so one module instance
     * always gives the same flag.
     */
    private final boolean autostart;

    public SampleInputModule(boolean autostart) {
        this.autostart = autostart;
    }

    @Override
    protected void configure() {
        addMessageInput(SampleInput.class);
        // Readers inject this as a boolean qualified with @Named("forwarder_service_autostart"),
        // so the name must match theirs exactly.
        bindConstant().annotatedWith(Names.named("forwarder_service_autostart")).to(autostart);
    }

    /** An input type that reads nothing; forwarders run it, the server only stores its configuration. */
    public static class SampleInput extends MessageInput {
        /**
         * The canonical name of a nested class uses dots, giving
         * org.zennoren.plugins.forwarder.SampleInputModule.SampleInput.
         */
        public static final String TYPE = SampleInput.class.getCanonicalName();

        @AssistedInject
        public SampleInput(@Assisted Configuration configuration, MetricRegistry metricRegistry, LocalMetricRegistry localRegistry,
                           Config config, Descriptor descriptor, ServerStatus serverStatus) {
            // Anonymous transport whose launch and stop do nothing, so starting or stopping the
            // input never reads a message.
            super(metricRegistry, configuration, new Transport() {
                @Override
                public void launch(MessageInput input) {
                }

                @Override
                public void stop() {
                }
            }, localRegistry, new Codec() {
                @Override
                public String getName() {
                    return "sample";
                }

                @Override
                public Configuration getConfiguration() {
                    // Returns the assisted configuration captured from the constructor, so the
                    // codec reports the same configuration the input was created with.
                    return configuration;
                }
            }, config, descriptor, serverStatus);
        }

        @FactoryClass
        public interface Factory extends MessageInput.Factory<SampleInput> {
            @Override
            SampleInput create(Configuration configuration);

            @Override
            Config getConfig();

            @Override
            Descriptor getDescriptor();
        }

        public static class Config extends MessageInput.Config {
            @Inject
            public Config() {
                // Both arguments supply a new ConfigurationRequest with nothing added, so the
                // input asks for no settings.
                super(ConfigurationRequest::new, ConfigurationRequest::new);
            }
        }

        public static class Descriptor extends MessageInput.Descriptor {
            @Inject
            public Descriptor() {
                super("Sample", false, "");
            }
        }
    }
}
