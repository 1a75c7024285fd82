// Stand-in for the host server's message input API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.inputs;

import com.codahale.metrics.MetricRegistry;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;

import java.util.UUID;

/** An input: a transport that reads raw messages and the codec that decodes them. */
public abstract class MessageInput {
    private final Configuration configuration;
    private final Transport transport;
    private final Codec codec;
    private final Descriptor descriptor;
    private final LocalMetricRegistry localRegistry;
    private String id = UUID.randomUUID().toString();
    private String title;
    private InputBuffer inputBuffer;
    private InputFailureRecorder failureRecorder;

    /**
     * The constructor ignores metricRegistry, config and serverStatus in this stub, whereas the
     * real input uses them to register its metrics and to learn the node id of the server it runs
     * on.
     */
    protected MessageInput(MetricRegistry metricRegistry, Configuration configuration, Transport transport,
                           LocalMetricRegistry localRegistry, Codec codec, Config config, Descriptor descriptor,
                           ServerStatus serverStatus) {
        this.configuration = configuration;
        this.transport = transport;
        this.codec = codec;
        this.descriptor = descriptor;
        this.localRegistry = localRegistry;
        this.title = descriptor.getName();
    }

    /** Starts the transport; it hands what it reads to processRawMessage. */
    public void launch(InputBuffer inputBuffer, InputFailureRecorder inputFailureRecorder) throws MisfireException {
        this.inputBuffer = inputBuffer;
        this.failureRecorder = inputFailureRecorder;
        transport.launch(this);
    }

    public void stop() {
        transport.stop();
    }

    public void processRawMessage(RawMessage rawMessage) {
        // This stub records a null node id, counts nothing and leaves the codec config unset,
        // whereas the real input stamps the server's node id, updates its metrics and attaches its
        // codec configuration before inserting.
        rawMessage.addSourceNode(id, (String) null);
        rawMessage.setCodecName(codec.getName());
        inputBuffer.insert(rawMessage);
    }

    /** Whether a forwarder may run this input; inputs that can't say so by overriding this. */
    public boolean isForwarderCompatible() {
        return true;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return descriptor.getName();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Transport getTransport() {
        return transport;
    }

    public Codec getCodec() {
        return codec;
    }

    public InputFailureRecorder getFailureRecorder() {
        return failureRecorder;
    }

    public LocalMetricRegistry getLocalRegistry() {
        return localRegistry;
    }

    public interface Factory<M extends MessageInput> {
        M create(Configuration configuration);

        Config getConfig();

        Descriptor getDescriptor();
    }

    /** The input's fields: its transport's and its codec's. */
    public static class Config {
        private final Transport.Config transportConfig;
        private final Codec.Config codecConfig;

        public Config(Transport.Config transportConfig, Codec.Config codecConfig) {
            this.transportConfig = transportConfig;
            this.codecConfig = codecConfig;
        }

        public ConfigurationRequest combinedRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            request.putAll(transportConfig.getRequestedConfiguration().getFields());
            request.putAll(codecConfig.getRequestedConfiguration().getFields());
            return request;
        }
    }

    public static class Descriptor {
        private final String name;
        private final boolean exclusive;
        private final String linkToDocs;

        public Descriptor(String name, boolean exclusive, String linkToDocs) {
            this.name = name;
            this.exclusive = exclusive;
            this.linkToDocs = linkToDocs;
        }

        public String getName() {
            return name;
        }

        public boolean isExclusive() {
            return exclusive;
        }

        public String getLinkToDocs() {
            return linkToDocs;
        }
    }
}
