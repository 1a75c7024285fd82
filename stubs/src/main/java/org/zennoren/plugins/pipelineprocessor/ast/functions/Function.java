// Stand-in for the host server's pipeline processor (function API): the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.ast.functions;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;

/** A function that pipeline rules can call, by the name in its descriptor. */
public interface Function<T> {
    T evaluate(FunctionArgs args, EvaluationContext context);

    FunctionDescriptor<T> descriptor();
}
