// Stand-in for the host server's text configuration field: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.configuration.fields;

public class TextField extends AbstractConfigurationField {
    public enum Attribute { IS_PASSWORD, IS_SENSITIVE }

    public TextField(String name, String humanName, String defaultValue, String description, Optional optional, Attribute... attributes) {
        super(name, humanName, defaultValue, description, optional);
    }

    public TextField(String name, String humanName, String defaultValue, String description) {
        this(name, humanName, defaultValue, description, Optional.NOT_OPTIONAL);
    }
}
