// Stand-in for the host server's configuration field base: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.configuration.fields;

/**
 * This stub keeps no field type, unlike the host's field base, which asks each subclass for one.
 */
public abstract class AbstractConfigurationField implements ConfigurationField {
    private final String name;
    private final String humanName;
    private final Object defaultValue;
    private final String description;
    private final Optional optional;

    protected AbstractConfigurationField(String name, String humanName, Object defaultValue, String description, Optional optional) {
        this.name = name;
        this.humanName = humanName;
        this.defaultValue = defaultValue;
        this.description = description;
        this.optional = optional;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getHumanName() {
        return humanName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Optional isOptional() {
        return optional;
    }
}
