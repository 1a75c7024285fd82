// Stand-in for the host server's number configuration field: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.configuration.fields;

public class NumberField extends AbstractConfigurationField {
    public NumberField(String name, String humanName, int defaultValue, String description, Optional optional) {
        super(name, humanName, defaultValue, description, optional);
    }

    public enum Attribute { ONLY_POSITIVE, ONLY_NEGATIVE, IS_PORT_NUMBER }

    private java.util.List<String> attributes = java.util.List.of();

    public NumberField(String name, String humanName, int defaultValue, String description, Optional optional, Attribute... attributes) {
        this(name, humanName, defaultValue, description, optional);
        this.attributes = java.util.Arrays.stream(attributes).map(a -> a.name().toLowerCase(java.util.Locale.ROOT)).toList();
    }

    public java.util.List<String> getAttributes() {
        return attributes;
    }
}
