// Stand-in for the host server's failure processing: the server that loads the plug-ins is not part of this project.
package org.zennoren.failure;

/** Takes the batches of failures that it supports while it is enabled; the host passes each batch to every such handler. */
public interface FailureHandler {
    boolean supports(FailureBatch failureBatch);

    boolean isEnabled();

    void handle(FailureBatch failureBatch);
}
