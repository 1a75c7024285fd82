// Stand-in for the host server's codec API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.inputs.codecs;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.journal.RawMessage;

import java.util.Optional;

/** Turns a raw message into a message. A codec overrides decode or decodeSafe. */
public interface Codec {
    default Message decode(RawMessage rawMessage) {
        return decodeSafe(rawMessage).orElse(null);
    }

    default Optional<Message> decodeSafe(RawMessage rawMessage) {
        return Optional.ofNullable(decode(rawMessage));
    }

    String getName();

    Configuration getConfiguration();

    interface Factory<C extends Codec> {
        C create(Configuration configuration);

        Config getConfig();
    }

    interface Config {
        ConfigurationRequest getRequestedConfiguration();

        /** Lets a codec change the defaults of its transport's fields; none by default. */
        default void overrideDefaultValues(ConfigurationRequest cr) {
        }
    }
}
