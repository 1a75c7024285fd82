package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;

/**
 * Sends the text that processing pipeline rules built for the output in a field of the message
 * (the field named in the output configuration); a message without that field is sent as its
 * message text.
 */
public class PipelineMessageTransformer extends AbstractOutputTransformer {
    public static final String NAME = "pipeline_message";
    public static final String CK_PIPELINE_MESSAGE_FIELD = "pipeline_message_field";
    public static final String DEFAULT_PIPELINE_MESSAGE_FIELD = "output_message";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getHumanName() {
        return "Field set by a pipeline rule";
    }

    @Override
    public String transform(Message message, Configuration configuration) {
        final Object value = message.getField(configuration.getString(CK_PIPELINE_MESSAGE_FIELD, DEFAULT_PIPELINE_MESSAGE_FIELD));
        return value != null ? value.toString() : String.valueOf(message.getMessage());
    }
}
