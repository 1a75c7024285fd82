// Stand-in for the host server's input state: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

/** The states an input passes through, on a server node or on a forwarder. */
public class IOState {
    public enum Type {
        CREATED,
        INITIALIZED,
        INVALID_CONFIGURATION,
        STARTING,
        RUNNING,
        FAILED,
        STOPPING,
        STOPPED,
        TERMINATED,
        FAILING
    }
}
