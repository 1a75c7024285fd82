// Stand-in for the host server's input registry: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.inputs;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates inputs of the types the plug-ins register (by class name), launches them and keeps the
 * running ones.
 */
@Singleton
public class InputRegistry {
    public static final TypeLiteral<Map<String, MessageInput.Factory<? extends MessageInput>>> FACTORIES =
            new TypeLiteral<>() {};

    private final Injector injector;
    private final List<MessageInput> running = new CopyOnWriteArrayList<>();

    @Inject
    public InputRegistry(Injector injector) {
        this.injector = injector;
    }

    public Map<String, MessageInput.Factory<? extends MessageInput>> factories() {
        final Binding<Map<String, MessageInput.Factory<? extends MessageInput>>> binding =
                injector.getExistingBinding(Key.get(FACTORIES));
        return binding == null ? Map.of() : binding.getProvider().get();
    }

    public MessageInput create(String type, Configuration configuration) {
        final MessageInput.Factory<? extends MessageInput> factory = factories().get(type);
        if (factory == null) {
            throw new IllegalArgumentException("No input of type " + type);
        }
        return factory.create(configuration);
    }

    public InputFailureRecorder launch(MessageInput input, InputBuffer inputBuffer) throws MisfireException {
        final InputFailureRecorder recorder = new InputFailureRecorder();
        input.launch(inputBuffer, recorder);
        running.add(input);
        return recorder;
    }

    /** Stops a running input and forgets it; false if it was not running. */
    public boolean remove(MessageInput input) {
        final boolean wasRunning = running.contains(input);
        stop(input);
        return wasRunning;
    }

    public void stop(MessageInput input) {
        running.remove(input);
        input.stop();
    }

    public List<MessageInput> getRunningInputs() {
        return List.copyOf(running);
    }
}
