// Stand-in for the host server's node id: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.system;

import java.util.Objects;

public class SimpleNodeId extends NodeId {
    private final String nodeId;

    public SimpleNodeId(String nodeId) {
        this.nodeId = Objects.requireNonNull(nodeId);
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }
}
