package org.zennoren.plugins.security.authservice.backend.saml;

/**
 * How a SAML message travels: as a form field of an HTTP POST (Base64), or in the query of an
 * HTTP redirect (deflated, then Base64).
 */
public enum SAMLBinding {
    POST, REDIRECT
}
