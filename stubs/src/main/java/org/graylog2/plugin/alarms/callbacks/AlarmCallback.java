// Stand-in for the host server's legacy alarm callbacks: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.alarms.callbacks;

import org.graylog2.plugin.alarms.AlertCondition;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.streams.Stream;

import java.util.Map;

/** A legacy alarm callback: configured, checked, then called for each triggered alert of a stream. */
public interface AlarmCallback {
    void initialize(Configuration config);

    void call(Stream stream, AlertCondition.CheckResult result) throws AlarmCallbackException;

    ConfigurationRequest getRequestedConfiguration();

    String getName();

    Map<String, Object> getAttributes();

    void checkConfiguration() throws ConfigurationException;
}
