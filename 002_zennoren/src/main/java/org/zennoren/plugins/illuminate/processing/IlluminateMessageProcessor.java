/*
 * Runs each message through the pipelines and rules of the current processing state, or hands it
 * back untouched while the configuration status reports no configuration. The batch method passes
 * every message to the single-message method with InterpreterListener.NOOP and gathers whatever
 * comes back. Callers that want to follow a run pass their own listener to the single-message
 * method. Both the status and the state are read afresh for each message, so a change made while a
 * batch runs applies from the next message on.
 */
package org.zennoren.plugins.illuminate.processing;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.zennoren.plugins.illuminate.processing.state.ProcessingStateProvider;
import org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter;
import org.zennoren.plugins.pipelineprocessor.processors.listeners.InterpreterListener;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.Messages;
import org.graylog2.plugin.messageprocessors.MessageProcessor;

/**
 * Runs messages through the pipelines of the enabled Illuminate packs. While no processing
 * configuration is loaded (no active bundle, no enabled pack, a reload under way) messages pass
 * unchanged.
 */
@Singleton
public class IlluminateMessageProcessor implements MessageProcessor {
    private final ConfigurationStatus configurationStatus;
    private final ProcessingStateProvider processingStateProvider;
    private final PipelineInterpreter interpreter;

    @Inject
    public IlluminateMessageProcessor(ConfigurationStatus configurationStatus,
                                      ProcessingStateProvider processingStateProvider,
                                      PipelineInterpreter interpreter) {
        this.configurationStatus = configurationStatus;
        this.processingStateProvider = processingStateProvider;
        this.interpreter = interpreter;
    }

    @Override
    public Messages process(Messages messages) {
        final List<Message> result = new ArrayList<>();
        for (Message message : messages) {
            // The interpreter returns a list for each message, so one input may give several
            // outputs or none. Appending them keeps the batch flat and in input order.
            process(message, InterpreterListener.NOOP).forEach(result::add);
        }
        // The returned Messages is the list's iterator method, so each iteration asks the list for
        // a new iterator and starts again at the first message.
        return result::iterator;
    }

    /** Processes one message and tells the listener what ran (the simulator traces it so). */
    public Messages process(Message message, InterpreterListener listener) {
        if (!configurationStatus.isConfigAvailable()) {
            final List<Message> unchanged = List.of(message);
            return unchanged::iterator;
        }
        final IlluminatePipelineInterpreterState state = processingStateProvider.get();
        final List<Message> processed = interpreter.process(message, state.pipelines(), state.rulesByName(), listener);
        return processed::iterator;
    }

    public static class Descriptor implements MessageProcessor.Descriptor {
        @Override
        public String name() {
            return "Illuminate Processor";
        }

        @Override
        public String className() {
            return IlluminateMessageProcessor.class.getCanonicalName();
        }
    }
}
