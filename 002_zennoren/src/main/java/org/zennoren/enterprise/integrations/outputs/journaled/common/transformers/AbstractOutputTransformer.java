package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.outputs.MessageOutput;

/** Turns a message into the text a journaled output sends; each output picks one by name. */
public abstract class AbstractOutputTransformer {
    /** The key of the transformer in the output configuration. */
    public abstract String getName();

    public abstract String getHumanName();

    public abstract String transform(Message message, Configuration configuration) throws Exception;

    /** The configuration fields of the transform stage. */
    public static class Config extends MessageOutput.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }
    }
}
