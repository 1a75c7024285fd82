// Stand-in for the host server's pipeline simulator tracer: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.simulator;

import org.zennoren.plugins.pipelineprocessor.ast.Pipeline;
import org.zennoren.plugins.pipelineprocessor.ast.Rule;
import org.zennoren.plugins.pipelineprocessor.processors.listeners.InterpreterListener;

import java.util.ArrayList;
import java.util.List;

/** Records what the interpreter did with a simulated message, with the time from the start in microseconds. */
public class PipelineInterpreterTracer {
    private final List<PipelineInterpreterTrace> executionTrace = new ArrayList<>();
    private final long start = System.nanoTime();
    private long took;

    private final InterpreterListener listener = new InterpreterListener() {
        @Override public void startProcessing() { add("Starting message processing"); }
        @Override public void finishProcessing() {
            took = micros();
            add("Finished message processing");
        }
        @Override public void enterPipeline(Pipeline pipeline) { add("Enter Pipeline '" + pipeline.name() + "'"); }
        @Override public void exitPipeline(Pipeline pipeline) { add("Exit Pipeline '" + pipeline.name() + "'"); }
        @Override public void enterStage(Pipeline pipeline, int stage) { add("Enter Stage " + stage); }
        @Override public void evaluateRule(Rule rule, Pipeline pipeline, boolean matched) {
            add((matched ? "Evaluate Rule '" : "NOT matched Rule '") + rule.name() + "' in Pipeline '" + pipeline.name() + "'");
        }
    };

    public InterpreterListener getSimulatorInterpreterListener() {
        return listener;
    }

    public List<PipelineInterpreterTrace> getExecutionTrace() {
        return executionTrace;
    }

    public long took() {
        return took;
    }

    private long micros() {
        return (System.nanoTime() - start) / 1000;
    }

    private void add(String message) {
        executionTrace.add(new PipelineInterpreterTrace(micros(), message));
    }
}
