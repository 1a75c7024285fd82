// Stand-in for the host server's pipeline rule parser exception: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.parser;

/** A rule or value that could not be parsed. */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
