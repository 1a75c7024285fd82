// Stand-in for the host server's node status: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

public class ServerStatus {
    private final org.graylog2.plugin.system.NodeId nodeId;

    @jakarta.inject.Inject
    public ServerStatus(org.graylog2.plugin.system.NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public org.graylog2.plugin.system.NodeId getNodeId() {
        return nodeId;
    }

    public enum Capability {
        SERVER,
        MASTER,
        LOCALMODE,
        CLOUD
    }
}
