// Stand-in for the host server's input type description: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.inputs;

import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MessageInput;

/** What the host tells about an input type: its name and the configuration it asks for. */
public class InputDescription {
    private final MessageInput.Descriptor descriptor;
    private final MessageInput.Config config;

    public InputDescription(MessageInput.Descriptor descriptor, MessageInput.Config config) {
        this.descriptor = descriptor;
        this.config = config;
    }

    public String getName() {
        return descriptor.getName();
    }

    public ConfigurationRequest getConfigurationRequest() {
        return config.combinedRequestedConfiguration();
    }
}
