// Stand-in for the host server's output buffer drain failure: the server that loads the plug-ins is not part of this project.
package org.graylog2.system.processing.control;

/** The output buffers of the nodes did not empty in time after processing was paused. */
public class OutputBufferDrainFailureException extends RuntimeException {
    public OutputBufferDrainFailureException(String message) {
        super(message);
    }
}
