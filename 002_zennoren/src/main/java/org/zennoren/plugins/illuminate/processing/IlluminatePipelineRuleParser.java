package org.zennoren.plugins.illuminate.processing;

import org.zennoren.plugins.pipelineprocessor.parser.FunctionRegistry;
import org.zennoren.plugins.pipelineprocessor.parser.PipelineRuleParser;

/**
 * The pipeline rule parser that knows the Illuminate functions: the host's parser over the registry
 * that IlluminateFunctionRegistryFactory builds.
 */
public class IlluminatePipelineRuleParser extends PipelineRuleParser {

    public IlluminatePipelineRuleParser(FunctionRegistry functionRegistry) {
        super(functionRegistry);
    }
}
