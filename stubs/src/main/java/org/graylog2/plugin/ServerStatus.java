// Stand-in for the host server's node status: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

public class ServerStatus {
    private final org.graylog2.plugin.system.NodeId nodeId;

    @jakarta.inject.Inject
    public ServerStatus(org.graylog2.plugin.system.NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public org.graylog2.plugin.system.NodeId getNodeId() {
        return nodeId;
    }

    private volatile org.graylog2.plugin.lifecycles.Lifecycle lifecycle = org.graylog2.plugin.lifecycles.Lifecycle.UNINITIALIZED;

    public org.graylog2.plugin.lifecycles.Lifecycle getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(org.graylog2.plugin.lifecycles.Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    private volatile boolean processing = true;

    /** Stops taking messages off the journal until resumed; locked: not to be resumed by others than the pauser. */
    public void pauseMessageProcessing(boolean locked) {
        processing = false;
    }

    public void resumeMessageProcessing() {
        processing = true;
    }

    public boolean isProcessing() {
        return processing;
    }

    public enum Capability {
        SERVER,
        MASTER,
        LOCALMODE,
        CLOUD
    }
}
