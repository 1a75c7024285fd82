// Stand-in for the host server's audit actor: the server that loads the plug-ins is not part of this project.
package org.graylog2.audit;

import org.graylog2.plugin.system.NodeId;

/** Who caused an audited event, as a URN: a user or a server node. */
public record AuditActor(String urn) {
    private static final String URN_PREFIX = "urn:host:";

    public static AuditActor user(String username) {
        return new AuditActor(URN_PREFIX + "user:" + username);
    }

    public static AuditActor system(NodeId nodeId) {
        return new AuditActor(URN_PREFIX + "node:" + nodeId.getNodeId());
    }
}
