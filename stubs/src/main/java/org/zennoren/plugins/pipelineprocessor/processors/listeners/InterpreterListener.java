// Stand-in for the host server's pipeline interpreter listener: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.processors.listeners;

import org.zennoren.plugins.pipelineprocessor.ast.Pipeline;
import org.zennoren.plugins.pipelineprocessor.ast.Rule;

/** Told what the interpreter does with a message: pipelines, stages and rules entered and run. */
public interface InterpreterListener {
    void startProcessing();

    void finishProcessing();

    void enterPipeline(Pipeline pipeline);

    void exitPipeline(Pipeline pipeline);

    void enterStage(Pipeline pipeline, int stage);

    void evaluateRule(Rule rule, Pipeline pipeline, boolean matched);

    /** Listens to nothing. */
    InterpreterListener NOOP = new InterpreterListener() {
        @Override public void startProcessing() {}
        @Override public void finishProcessing() {}
        @Override public void enterPipeline(Pipeline pipeline) {}
        @Override public void exitPipeline(Pipeline pipeline) {}
        @Override public void enterStage(Pipeline pipeline, int stage) {}
        @Override public void evaluateRule(Rule rule, Pipeline pipeline, boolean matched) {}
    };
}
