package org.zennoren.enterprise.integrations.services;

/**
 * Exception type that indicates a problem that should not be retried.
 */
public class UnretryableException extends Exception {
    public UnretryableException(final String message) {
        super(message);
    }
}
