package org.zennoren.plugins.security.authservice.backend.saml;

/**
 * A SAML message or credential that can't be read, decoded or checked.
 */
public class SAMLException extends RuntimeException {
    public SAMLException(String message) {
        super(message);
    }

    public SAMLException(String message, Throwable cause) {
        super(message, cause);
    }

    public SAMLException(Throwable cause) {
        super(cause);
    }
}
