// Stand-in for the host server's transport API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.inputs.transports;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;

/** Reads raw messages from somewhere and hands them to its input. */
public interface Transport {
    void launch(MessageInput input) throws MisfireException;

    void stop();

    interface Factory<T extends Transport> {
        T create(Configuration configuration);

        Config getConfig();
    }

    interface Config {
        ConfigurationRequest getRequestedConfiguration();
    }
}
