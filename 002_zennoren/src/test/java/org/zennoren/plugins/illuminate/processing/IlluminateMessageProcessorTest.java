/*
 * Builds the Illuminate processor with a fresh configuration status, no state provider and a plain
 * pipeline interpreter, then passes one message through it with a tracer listening, and checks
 * that the message comes back alone, unchanged and untraced.
 */
package org.zennoren.plugins.illuminate.processing;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.Messages;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter;
import org.zennoren.plugins.pipelineprocessor.simulator.PipelineInterpreterTracer;

import java.util.ArrayList;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/** Messages that arrive while no Illuminate configuration is loaded. */
class IlluminateMessageProcessorTest {
    @Test
    void messagesPassUnchangedWhileNoConfigurationIsLoaded() {
        // no state provider: reaching for the pipelines would fail
        final IlluminateMessageProcessor processor = new IlluminateMessageProcessor(new ConfigurationStatus(), null, new PipelineInterpreter());
        final Message message = new Message("logon", "dc1", DateTime.now(DateTimeZone.UTC));
        message.addField("event_id", "4624");
        final PipelineInterpreterTracer tracer = new PipelineInterpreterTracer();

        // The tracer's listener is handed to process so that any pipeline or rule evaluation would
        // be recorded.
        final Messages processed = processor.process(message, tracer.getSimulatorInterpreterListener());

        final List<Message> result = new ArrayList<>();
        processed.forEach(result::add);
        assertThat(result).containsExactly(message);
        // These four keys are the three the Message constructor sets plus event_id, so the
        // processor added and removed nothing.
        assertThat(message.getFields()).containsOnlyKeys("message", "source", "timestamp", "event_id");
        // An empty trace shows no pipeline stage was entered.
        assertThat(tracer.getExecutionTrace()).isEmpty();
    }
}
