// Stand-in for the host server's configuration exception: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.configuration;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
