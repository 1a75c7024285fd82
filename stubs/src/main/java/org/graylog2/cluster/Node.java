// Stand-in for the host server's cluster node: the server that loads the plug-ins is not part of this project.
package org.graylog2.cluster;

/** A server node of the cluster. */
public record Node(String getNodeId, String getHostname) {
    /** The host example is a single node, so it leads the cluster. */
    public boolean isMaster() {
        return true;
    }
}
