// Stand-in for the host server's node status: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

public class ServerStatus {
    public enum Capability {
        SERVER,
        MASTER,
        LOCALMODE,
        CLOUD
    }
}
