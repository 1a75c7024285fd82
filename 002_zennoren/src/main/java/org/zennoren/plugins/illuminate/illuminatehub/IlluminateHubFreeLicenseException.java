package org.zennoren.plugins.illuminate.illuminatehub;

/**
 * The Illuminate Hub refused a request because the license of this server does not cover the hub
 * content. IlluminateHubFreeLicenseExceptionMapper answers it with HTTP 402.
 */
public class IlluminateHubFreeLicenseException extends RuntimeException {
    public IlluminateHubFreeLicenseException(String message) {
        super(message);
    }
}
