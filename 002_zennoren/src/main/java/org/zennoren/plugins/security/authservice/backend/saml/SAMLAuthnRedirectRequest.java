/*
 * Pairs a request ID with the redirect location for redirect binding.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import java.net.URI;

public record SAMLAuthnRedirectRequest(String requestId, URI location) {

}
