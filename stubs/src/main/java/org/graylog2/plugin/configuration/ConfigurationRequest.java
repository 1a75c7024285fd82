// Stand-in for the host server's configuration request: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.configuration;

import org.graylog2.plugin.configuration.fields.ConfigurationField;

import java.util.LinkedHashMap;
import java.util.Map;

/** The fields that an input, transport or codec asks to be configured. */
public class ConfigurationRequest {
    private final Map<String, ConfigurationField> fields = new LinkedHashMap<>();

    public void addField(ConfigurationField field) {
        fields.put(field.getName(), field);
    }

    public void addFields(Iterable<ConfigurationField> more) {
        more.forEach(this::addField);
    }

    public Map<String, ConfigurationField> getFields() {
        return fields;
    }

    public ConfigurationField getField(String name) {
        return fields.get(name);
    }

    public void putAll(Map<String, ConfigurationField> more) {
        fields.putAll(more);
    }

    /** Fails when a field that is not optional has no value. */
    public void check(Configuration configuration) throws ConfigurationException {
        for (ConfigurationField field : fields.values()) {
            if (field.isOptional() == ConfigurationField.Optional.NOT_OPTIONAL
                    && configuration.getSource().get(field.getName()) == null && field.getDefaultValue() == null) {
                throw new ConfigurationException("Parameter " + field.getName() + " is required");
            }
        }
    }

    /** The given values, with each field's default where a value is missing. */
    public Configuration filter(Configuration configuration) {
        final Map<String, Object> values = new LinkedHashMap<>();
        fields.values().forEach(field -> {
            final Object value = configuration.getSource().get(field.getName());
            final Object chosen = value != null ? value : field.getDefaultValue();
            if (chosen != null) {
                values.put(field.getName(), chosen);
            }
        });
        return new Configuration(values);
    }
}
