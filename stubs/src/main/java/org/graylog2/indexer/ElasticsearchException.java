// Stand-in for the host server's search client errors: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer;

/** A call to the search server failed. */
public class ElasticsearchException extends RuntimeException {
    public ElasticsearchException(String message) {
        super(message);
    }

    public ElasticsearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
