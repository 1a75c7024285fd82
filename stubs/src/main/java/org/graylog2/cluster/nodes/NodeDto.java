// Stand-in for the host server's node entry: the server that loads the plug-ins is not part of this project.
package org.graylog2.cluster.nodes;

import java.net.URI;

/** A node of the cluster as the node registry lists it. */
public abstract class NodeDto {
    private final String nodeId;
    private final String transportAddress;

    protected NodeDto(String nodeId, String transportAddress) {
        this.nodeId = nodeId;
        this.transportAddress = transportAddress;
    }

    public String getNodeId() {
        return nodeId;
    }

    /** The first part of the node id, as shown to users. */
    public String getShortNodeId() {
        return nodeId.split("-")[0];
    }

    public String getTransportAddress() {
        return transportAddress;
    }

    /** The host of the transport address. */
    public String getHostname() {
        return URI.create(transportAddress).getHost();
    }
}
