// Stand-in for the host server's pipeline rule parser exception: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.parser;

/** A rule or value that could not be parsed. */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }

    private java.util.Set<org.zennoren.plugins.pipelineprocessor.parser.errors.ParseError> errors = java.util.Set.of();

    public ParseException(java.util.Set<org.zennoren.plugins.pipelineprocessor.parser.errors.ParseError> errors) {
        super(errors.toString());
        this.errors = errors;
    }

    public java.util.Set<org.zennoren.plugins.pipelineprocessor.parser.errors.ParseError> getErrors() {
        return errors;
    }
}
