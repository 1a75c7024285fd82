/*
 * Verifies ID tokens by delegating to an Okta verifier that the constructor builds once from the
 * issuer URL, client id and connection timeout. Every decode call reuses that single verifier, so
 * these settings stay fixed for the object's lifetime.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.okta.jwt.IdTokenVerifier;
import com.okta.jwt.Jwt;
import com.okta.jwt.JwtVerificationException;
import com.okta.jwt.JwtVerifiers;

import java.time.Duration;

public class OktaIdTokenVerifier implements IdTokenVerifier {
    private final String clientId;
    private final Duration timeout;
    private final String baseUrl;
    private final IdTokenVerifier jwtVerifier;

    public OktaIdTokenVerifier(String clientId, Duration timeout, String baseUrl) {
        this.clientId = clientId;
        this.timeout = timeout;
        this.baseUrl = baseUrl;

        // Build the Okta verifier with this class's loader as the context class loader,
        // then restore the original one
        final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            jwtVerifier = createJwtVerifier();
        } finally {
            // Runs even when creating the verifier throws, so the calling thread never keeps this
            // class's loader.
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    @Override
    public Jwt decode(String jwt, String nonce) throws JwtVerificationException {
        // Passes the raw token and expected nonce straight to the Okta verifier. Verification
        // failures surface as JwtVerificationException.
        return jwtVerifier.decode(jwt, nonce);
    }

    private IdTokenVerifier createJwtVerifier() {
        return JwtVerifiers.idTokenVerifierBuilder()
                .setIssuer(oauthUrl())
                .setClientId(clientId)
                .setConnectionTimeout(timeout)
                .build();
    }

    /**
     * Returns the base URL unchanged, with no path appended.
     */
    private String oauthUrl() {
        return baseUrl;
    }
}
