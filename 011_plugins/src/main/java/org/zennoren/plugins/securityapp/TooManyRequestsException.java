package org.zennoren.plugins.securityapp;

/**
 * Signals that an incoming request has hit rate limits and should be denied
 */
public class TooManyRequestsException extends RuntimeException {
    /**
     * Unchecked, so resources can throw it without declaring it. The message becomes the error
     * text of the response.
     */
    public TooManyRequestsException(final String message) {
        super(message);
    }
}
