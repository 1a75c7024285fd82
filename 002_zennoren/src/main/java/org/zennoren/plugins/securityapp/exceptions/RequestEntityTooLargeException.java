package org.zennoren.plugins.securityapp.exceptions;

/**
 * RequestEntityTooLargeException is a {@link RuntimeException} that represents a HTTP 413 Request Entity Too Large status.
 */
public class RequestEntityTooLargeException extends RuntimeException {
    /**
     * The message becomes the ApiError body of the 413 response.
     */
    public RequestEntityTooLargeException(String message) {
        super(message);
    }
}
