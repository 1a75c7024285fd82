// Stand-in for the host server's text configuration field: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.configuration.fields;

public class TextField extends AbstractConfigurationField {
    public enum Attribute { IS_PASSWORD, IS_SENSITIVE, TEXTAREA }

    public TextField(String name, String humanName, String defaultValue, String description, Optional optional, Attribute... attributes) {
        super(name, humanName, defaultValue, description, optional);
        this.attributes = java.util.Arrays.stream(attributes).map(a -> a.name().toLowerCase(java.util.Locale.ENGLISH)).toList();
    }

    private final java.util.List<String> attributes;

    @Override
    public java.util.List<String> getAttributes() {
        return attributes;
    }

    public TextField(String name, String humanName, String defaultValue, String description) {
        this(name, humanName, defaultValue, description, Optional.NOT_OPTIONAL);
    }
}
