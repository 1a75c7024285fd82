// Stand-in for the host server's failure processing: the server that loads the plug-ins is not part of this project.
package org.zennoren.failure;

/** How the host treats failed messages. */
public interface FailureHandlingConfiguration {
    /** Whether a message that failed is still written to its usual index as well. */
    boolean keepFailedMessageDuplicate();

    /** Whether processing failures are handed to the failure handlers. */
    boolean submitProcessingFailures();
}
