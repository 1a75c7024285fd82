// Stand-in for the host server's pipeline syntax error: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.parser.errors;

/** A source that does not follow the grammar of rules or pipelines. */
public class SyntaxError extends ParseError {
    public SyntaxError(String message) {
        super(message);
    }
}
