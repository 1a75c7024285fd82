/*
 * Carries the outcome of a SAML check: valid() has no message, while invalid(message) sets isValid
 * to false and keeps the reason.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import jakarta.annotation.Nullable;

public record SAMLValidationResult(boolean isValid, @Nullable String message) {
    static SAMLValidationResult invalid(String message) {
        return new SAMLValidationResult(false, message);
    }

    static SAMLValidationResult valid() {
        return new SAMLValidationResult(true, null);
    }
}
