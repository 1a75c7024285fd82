/*
 * Unchecked exception that TooManyRequestsExceptionMapper turns into an HTTP 429 response.
 */
package org.zennoren.plugins.securityapp.exceptions;

public class TooManyRequestsException extends RuntimeException {
    public TooManyRequestsException(String message) {
        super(message);
    }
}
