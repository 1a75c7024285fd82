package org.zennoren.plugins.datalake.backendaccess;

/**
 * A Data Lake backend cannot be reached or used with the configured settings.
 */
public class BackendAccessException extends Exception {
    public BackendAccessException(String message) {
        super(message);
    }

    public BackendAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
