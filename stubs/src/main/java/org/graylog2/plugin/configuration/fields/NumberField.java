// Stand-in for the host server's number configuration field: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.configuration.fields;

public class NumberField extends AbstractConfigurationField {
    public NumberField(String name, String humanName, int defaultValue, String description, Optional optional) {
        super(name, humanName, defaultValue, description, optional);
    }
}
