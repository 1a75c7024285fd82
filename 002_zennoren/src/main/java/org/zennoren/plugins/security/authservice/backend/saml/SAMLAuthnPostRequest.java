/*
 * Pairs a request ID with the authentication request for POST binding.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

public record SAMLAuthnPostRequest(String requestId, String authnRequest) {
}
