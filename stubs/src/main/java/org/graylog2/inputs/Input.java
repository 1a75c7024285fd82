// Stand-in for the host server's inputs: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs;

/** A configured message input. */
public interface Input {
    String getId();

    String getTitle();
}
