// Stand-in for the host server's pipeline parse error: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.parser.errors;

/** One error found while parsing a rule or pipeline source. */
public class ParseError {
    private final String message;

    public ParseError(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + message;
    }
}
