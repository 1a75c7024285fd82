// Stand-in for the host server's pipeline function registry: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.parser;

import org.zennoren.plugins.pipelineprocessor.ast.functions.Function;

import java.util.Map;

/** The pipeline functions that rules may call, by name. */
public class FunctionRegistry {
    private final Map<String, Function<?>> functions;

    public FunctionRegistry(Map<String, Function<?>> functions) {
        this.functions = Map.copyOf(functions);
    }

    /** The function of that name, null when none is registered. */
    public Function<?> resolve(String name) {
        return functions.get(name);
    }
}
