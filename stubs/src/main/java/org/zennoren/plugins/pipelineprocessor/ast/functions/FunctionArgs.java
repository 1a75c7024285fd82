// Stand-in for the host server's pipeline processor (function API): the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.ast.functions;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** The arguments of one function call, by parameter name, as the rule evaluated them. */
public class FunctionArgs {
    private final Function<?> function;
    private final Map<String, Object> args;

    public FunctionArgs(Function<?> function, Map<String, Object> args) {
        this.function = function;
        this.args = new HashMap<>(args);
    }

    public Function<?> getFunction() {
        return function;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public Optional<Object> value(String name) {
        return Optional.ofNullable(args.get(name));
    }
}
