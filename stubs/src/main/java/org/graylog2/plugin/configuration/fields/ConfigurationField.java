// Stand-in for the host server's configuration field: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.configuration.fields;

public interface ConfigurationField {
    enum Optional { OPTIONAL, NOT_OPTIONAL }

    String getName();

    String getHumanName();

    String getDescription();

    Object getDefaultValue();

    Optional isOptional();

    /** Marks such as is_password, lower case; none by default. */
    default java.util.List<String> getAttributes() {
        return java.util.List.of();
    }
}
