// Stand-in for the host server's node id: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.system;

/** The id of this server node. */
public abstract class NodeId {
    public abstract String getNodeId();

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeId other && getNodeId().equals(other.getNodeId());
    }

    @Override
    public int hashCode() {
        return getNodeId().hashCode();
    }

    @Override
    public String toString() {
        return getNodeId();
    }
}
