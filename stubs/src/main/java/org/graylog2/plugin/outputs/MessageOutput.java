// Stand-in for the host server's output API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.outputs;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;

import java.util.List;

/** Sends the messages of the streams it is attached to somewhere else. The host initializes it before the first write. */
public interface MessageOutput {
    default void initialize() throws Exception {
    }

    void stop();

    boolean isRunning();

    void write(Message message) throws Exception;

    void write(List<Message> messages) throws Exception;

    /** Makes the outputs of one type; the host keeps one factory per type, by the output class name. */
    interface Factory2<T> {
        T create(Output output, Stream stream, Configuration configuration);

        Config getConfig();

        Descriptor getDescriptor();
    }

    /** The configuration fields of an output type. */
    class Config {
        public ConfigurationRequest getRequestedConfiguration() {
            return new ConfigurationRequest();
        }
    }

    /** The name of an output type and whether it takes a stream of its own. */
    class Descriptor {
        private final String name;
        private final boolean exclusive;
        private final String linkToDocs;
        private final String humanName;

        public Descriptor(String name, boolean exclusive, String linkToDocs, String humanName) {
            this.name = name;
            this.exclusive = exclusive;
            this.linkToDocs = linkToDocs;
            this.humanName = humanName;
        }

        public String getName() {
            return name;
        }

        public boolean isExclusive() {
            return exclusive;
        }

        public String getLinkToDocs() {
            return linkToDocs;
        }

        public String getHumanName() {
            return humanName;
        }
    }
}
