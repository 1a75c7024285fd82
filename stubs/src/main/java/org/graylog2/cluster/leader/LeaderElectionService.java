// Stand-in for the host server's leader election: the server that loads the plug-ins is not part of this project.
package org.graylog2.cluster.leader;

/** Whether this node leads the cluster; the host runs as a single node, which leads. */
public class LeaderElectionService {
    public boolean isLeader() {
        return true;
    }
}
