// Stand-in for the host server's cluster-wide processing control: the server that loads the plug-ins is not part of this project.
package org.graylog2.system.processing.control;

import org.graylog2.plugin.ServerStatus;

/**
 * Pauses and resumes message processing on the nodes of the cluster, on behalf of the user whose
 * authorization token it holds. The host example is one node without output buffers, so it pauses
 * this node and its buffers are empty at once.
 */
public class ClusterProcessingControl {
    protected final String authorizationToken;
    protected final ServerStatus serverStatus;

    public ClusterProcessingControl(String authorizationToken, ServerStatus serverStatus) {
        this.authorizationToken = authorizationToken;
        this.serverStatus = serverStatus;
    }

    public void pauseProcessing() {
        serverStatus.pauseMessageProcessing(true);
    }

    /** Returns when the output buffers are empty; throws OutputBufferDrainFailureException when they stay full. */
    public void waitForEmptyBuffers() {
    }

    public void resumeGraylogMessageProcessing() {
        serverStatus.resumeMessageProcessing();
    }
}
