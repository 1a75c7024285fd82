// Stand-in for the host server's pipeline processor (function API): the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.ast.functions;

/** Base class of pipeline functions. */
public abstract class AbstractFunction<T> implements Function<T> {
}
