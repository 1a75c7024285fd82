// Stand-in for the host server's node entry: the server that loads the plug-ins is not part of this project.
package org.graylog2.cluster.nodes;

/** A data node (a search server node that the host manages) as the node registry lists it. */
public class DataNodeDto extends NodeDto {
    public DataNodeDto(String nodeId, String transportAddress) {
        super(nodeId, transportAddress);
    }
}
