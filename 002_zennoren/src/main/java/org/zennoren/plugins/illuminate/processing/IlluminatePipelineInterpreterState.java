package org.zennoren.plugins.illuminate.processing;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;

import org.zennoren.plugins.pipelineprocessor.ast.Pipeline;
import org.zennoren.plugins.pipelineprocessor.ast.Rule;

/**
 * What the Illuminate message processor runs messages through: the parsed pipelines of the enabled
 * packs and the rules they name. Built by ProcessingStateProvider whenever the configuration loads.
 */
public class IlluminatePipelineInterpreterState {
    private final PipelineProcessor.ProcessedPipelines processedPipelines;

    @Inject
    public IlluminatePipelineInterpreterState(@Assisted PipelineProcessor.ProcessedPipelines processedPipelines) {
        this.processedPipelines = processedPipelines;
    }

    public List<Pipeline> pipelines() {
        return processedPipelines.pipelines();
    }

    public Map<String, Rule> rulesByName() {
        return processedPipelines.rulesByName();
    }

    public interface Factory {
        IlluminatePipelineInterpreterState newState(PipelineProcessor.ProcessedPipelines processedPipelines);
    }
}
