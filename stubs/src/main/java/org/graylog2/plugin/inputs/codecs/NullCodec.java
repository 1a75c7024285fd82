// Stand-in for the host server's null codec: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.inputs.codecs;

import java.util.Map;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.journal.RawMessage;

/** The codec of inputs whose transport hands over messages some other way: it decodes nothing. */
public class NullCodec implements Codec {
    @Override
    public Message decode(RawMessage rawMessage) {
        return null;
    }

    @Override
    public String getName() {
        return "null";
    }

    @Override
    public Configuration getConfiguration() {
        return new Configuration(Map.of());
    }
}
