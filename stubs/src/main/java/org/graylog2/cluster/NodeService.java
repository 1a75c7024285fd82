// Stand-in for the host server's node registry: the server that loads the plug-ins is not part of this project.
package org.graylog2.cluster;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.plugin.system.NodeId;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

/** The nodes of the cluster. The host example runs as a single node, this one. */
@Singleton
public class NodeService {
    private final Node thisNode;

    @Inject
    public NodeService(NodeId nodeId) {
        this.thisNode = new Node(nodeId.getNodeId(), hostname());
    }

    /** The active nodes by node id. */
    public Map<String, Node> allActive() {
        return Map.of(thisNode.getNodeId(), thisNode);
    }

    public Node byNodeId(String nodeId) throws NodeNotFoundException {
        final Node node = allActive().get(nodeId);
        if (node == null) {
            throw new NodeNotFoundException("Couldn't find node with id " + nodeId);
        }
        return node;
    }

    public Node byNodeId(org.graylog2.plugin.system.NodeId nodeId) throws NodeNotFoundException {
        return byNodeId(nodeId.getNodeId());
    }

    private static String hostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
