// Stand-in for the host server's input factory: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.inputs;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;

/** Creates inputs of the types the plug-ins register, and describes those types. */
public class MessageInputFactory {
    private final InputRegistry inputRegistry;

    @Inject
    public MessageInputFactory(InputRegistry inputRegistry) {
        this.inputRegistry = inputRegistry;
    }

    public MessageInput create(String type, Configuration configuration) throws NoSuchInputTypeException {
        final MessageInput.Factory<? extends MessageInput> factory = inputRegistry.factories().get(type);
        if (factory == null) {
            throw new NoSuchInputTypeException("There is no input of type <" + type + "> registered.");
        }
        return factory.create(configuration);
    }

    public Map<String, InputDescription> getAvailableInputs() {
        final Map<String, InputDescription> inputs = new LinkedHashMap<>();
        inputRegistry.factories().forEach((type, factory) ->
                inputs.put(type, new InputDescription(factory.getDescriptor(), factory.getConfig())));
        return inputs;
    }
}
