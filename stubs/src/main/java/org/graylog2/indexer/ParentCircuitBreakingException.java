// Stand-in for the host server's search server errors: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer;

/** The search server tripped a circuit breaker (not enough memory for the request). */
public class ParentCircuitBreakingException extends RuntimeException {
    public ParentCircuitBreakingException(String message) {
        super(message);
    }
}
