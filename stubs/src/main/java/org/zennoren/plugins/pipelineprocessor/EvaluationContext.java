// Stand-in for the host server's pipeline processor (function API): the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor;

import org.graylog2.plugin.Message;

/** The state a pipeline rule is evaluated in: the message being processed. */
public class EvaluationContext {
    private final Message currentMessage;

    public EvaluationContext(Message currentMessage) {
        this.currentMessage = currentMessage;
    }

    public Message currentMessage() {
        return currentMessage;
    }
}
