// Stand-in for the host server's node registry by node kind: the server that loads the plug-ins is not part of this project.
package org.graylog2.cluster.nodes;

import java.util.Map;

import org.graylog2.cluster.NodeNotFoundException;
import org.graylog2.plugin.system.NodeId;

/** The registered nodes of one kind. */
public interface NodeService<T extends NodeDto> {
    /** The active nodes by node id. */
    Map<String, T> allActive();

    /** The active node with the id. */
    default T byNodeId(NodeId nodeId) throws NodeNotFoundException {
        final T node = allActive().get(nodeId.getNodeId());
        if (node == null) {
            throw new NodeNotFoundException("Unable to find node " + nodeId.getNodeId());
        }
        return node;
    }
}
