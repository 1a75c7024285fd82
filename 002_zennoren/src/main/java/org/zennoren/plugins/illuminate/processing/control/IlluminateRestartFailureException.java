package org.zennoren.plugins.illuminate.processing.control;

/**
 * The Illuminate processor of a node did not restart in time after a restart request.
 */
public class IlluminateRestartFailureException extends RuntimeException {
    public IlluminateRestartFailureException(String message) {
        super(message);
    }
}
