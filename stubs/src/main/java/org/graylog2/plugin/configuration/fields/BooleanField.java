// Stand-in for the host server's boolean configuration field: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.configuration.fields;

public class BooleanField extends AbstractConfigurationField {
    public BooleanField(String name, String humanName, boolean defaultValue, String description) {
        super(name, humanName, defaultValue, description, Optional.OPTIONAL);
    }
}
