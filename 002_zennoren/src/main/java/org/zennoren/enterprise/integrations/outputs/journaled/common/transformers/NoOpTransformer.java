/*
 * Returns the message text unchanged and ignores the configuration.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import com.google.common.base.Strings;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;

/** Sends the message text as it is. */
public class NoOpTransformer extends AbstractOutputTransformer {
    public static final String NAME = "noop";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getHumanName() {
        return "Message text only";
    }

    @Override
    public String transform(Message message, Configuration configuration) {
        // A null message text becomes "", so this transformer never returns null.
        return Strings.nullToEmpty(message.getMessage());
    }
}
