// Stand-in for the host server's inputs resource base: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.system.inputs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.shared.inputs.InputDescription;
import org.graylog2.shared.rest.resources.RestResource;

/** Base of the resources that show input configurations: password fields are shown masked. */
public abstract class AbstractInputsResource extends RestResource {
    private final Map<String, InputDescription> availableInputs;

    public AbstractInputsResource(Map<String, InputDescription> availableInputs) {
        this.availableInputs = availableInputs;
    }

    protected Map<String, Object> maskPasswordsInConfiguration(Map<String, Object> configuration, ConfigurationRequest configurationRequest) {
        if (configuration == null || configurationRequest == null) {
            return configuration;
        }
        final Map<String, Object> masked = new LinkedHashMap<>();
        configuration.forEach((key, value) -> {
            final ConfigurationField field = configurationRequest.getField(key);
            final boolean password = field != null
                    && field.getAttributes().contains("is_password");
            masked.put(key, password && value != null ? "<password set>" : value);
        });
        return masked;
    }
}
