// Stand-in for the host server's search server errors: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer;

/** The search server rejected a request as too large; the caller retries with a smaller batch. */
public class BatchSizeTooLargeException extends RuntimeException {
    public BatchSizeTooLargeException(String message) {
        super(message);
    }
}
