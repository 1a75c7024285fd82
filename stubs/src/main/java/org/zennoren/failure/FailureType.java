// Stand-in for the host server's failure processing: the server that loads the plug-ins is not part of this project.
package org.zennoren.failure;

/** Where in the message path a failure happened. */
public enum FailureType {
    INDEXING,
    PROCESSING,
    INPUT
}
