// Stand-in for the host server's unknown-node failure: the server that loads the plug-ins is not part of this project.
package org.graylog2.cluster;

/** No node with the id is registered. */
public class NodeNotFoundException extends Exception {
    public NodeNotFoundException(String message) {
        super(message);
    }
}
