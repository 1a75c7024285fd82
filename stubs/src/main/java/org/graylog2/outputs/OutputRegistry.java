// Stand-in for the host server's output registry: the server that loads the plug-ins is not part of this project.
package org.graylog2.outputs;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running outputs. An output is made by the factory of its type (the output class name),
 * initialized, and kept until it is removed, which stops it.
 */
@Singleton
public class OutputRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(OutputRegistry.class);

    private final Map<String, MessageOutput.Factory2<? extends MessageOutput>> factories;
    private final Map<String, MessageOutput> running = new ConcurrentHashMap<>();

    @Inject
    public OutputRegistry(Map<String, MessageOutput.Factory2<? extends MessageOutput>> factories) {
        this.factories = factories;
    }

    /** The running output, launched first if it is not running yet. */
    public MessageOutput getOutputForIdAndStream(Output output, Stream stream) throws Exception {
        final MessageOutput existing = running.get(output.getId());
        if (existing != null) {
            return existing;
        }
        final MessageOutput.Factory2<? extends MessageOutput> factory = factories.get(output.getType());
        if (factory == null) {
            throw new IllegalArgumentException("No output type " + output.getType());
        }
        final MessageOutput messageOutput = factory.create(output, stream, new Configuration(output.getConfiguration()));
        messageOutput.initialize();
        running.put(output.getId(), messageOutput);
        return messageOutput;
    }

    public Set<MessageOutput> getMessageOutputs() {
        return Set.copyOf(running.values());
    }

    public void removeOutput(Output output) {
        final MessageOutput messageOutput = running.remove(output.getId());
        if (messageOutput != null) {
            LOG.info("Stopping output {} ({})", output.getTitle(), output.getId());
            messageOutput.stop();
        }
    }
}
