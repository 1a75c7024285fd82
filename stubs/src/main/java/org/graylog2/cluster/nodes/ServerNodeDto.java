// Stand-in for the host server's server node entry: the server that loads the plug-ins is not part of this project.
package org.graylog2.cluster.nodes;

/** A server node of the cluster. */
public class ServerNodeDto extends NodeDto {
    public ServerNodeDto(String nodeId, String transportAddress) {
        super(nodeId, transportAddress);
    }
}
