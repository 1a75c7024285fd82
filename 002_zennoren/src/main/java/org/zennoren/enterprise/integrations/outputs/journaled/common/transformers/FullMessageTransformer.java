package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;

/** Sends the full message (the original raw text) when the message has one, else the message text. */
public class FullMessageTransformer extends AbstractOutputTransformer {
    public static final String NAME = "full_message";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getHumanName() {
        return "Full message";
    }

    @Override
    public String transform(Message message, Configuration configuration) {
        final Object fullMessage = message.getField(Message.FIELD_FULL_MESSAGE);
        return fullMessage != null ? fullMessage.toString() : String.valueOf(message.getMessage());
    }
}
