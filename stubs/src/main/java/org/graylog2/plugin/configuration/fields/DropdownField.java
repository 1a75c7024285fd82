// Stand-in for the host server's dropdown configuration field: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.configuration.fields;

import java.util.Map;

/** A field whose value is one of the given keys. */
public class DropdownField extends AbstractConfigurationField {
    private final Map<String, String> values;

    public DropdownField(String name, String humanName, String defaultValue, Map<String, String> values, String description, Optional optional) {
        super(name, humanName, defaultValue, description, optional);
        this.values = values;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
