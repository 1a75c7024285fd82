/*
 * Okta authentication backend that Guice builds from a stored backend DTO through the assisted
 * Factory. It reuses the OAuth flow of its superclass and adds a backend type name plus an
 * ID-token check. The check uses the client id, verifier timeout and base URL from the inherited
 * config.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.okta.jwt.JwtVerificationException;

import jakarta.inject.Inject;

import okhttp3.OkHttpClient;

import org.graylog2.security.encryption.EncryptedValueService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;

/**
 * Okta sign-in through the authorization code flow. An ID token counts only when Okta's verifier
 * accepts it: signed by the configured authorization server, for the configured client.
 */
public class OktaAuthServiceBackend extends OauthAuthServiceBackend implements AuthServiceBackend {
    private static final Logger log = LoggerFactory.getLogger(OktaAuthServiceBackend.class);

    public static final String TYPE_NAME = "okta";

    /**
     * With assisted injection, Guice supplies the client, mapper and encryption service, and the
     * caller passes only the DTO.
     */
    public interface Factory extends AuthServiceBackend.Factory<OktaAuthServiceBackend> {
        @Override
        OktaAuthServiceBackend create(AuthServiceBackendDTO backend);
    }

    @Inject
    public OktaAuthServiceBackend(OkHttpClient httpClient,
                                  ObjectMapper objectMapper,
                                  EncryptedValueService encryptedValueService,
                                  @Assisted AuthServiceBackendDTO backend) {
        // Casts the DTO's config to the OAuth config interface, so a DTO whose config does not
        // implement it fails here with a ClassCastException.
        super(httpClient, objectMapper, encryptedValueService, backend, (OauthAuthServiceBackendConfig) backend.config());
    }

    @Override
    public String backendType() {
        // Matches the @JsonTypeName on OktaAuthServiceBackendConfig, which links stored configs to
        // this backend.
        return TYPE_NAME;
    }

    /**
     * Only the ID token is checked; the access token is not looked at here. A new verifier is
     * built on each call from the current config values, so a changed config takes effect on the
     * next check.
     */
    @Override
    boolean areTokensValid(OauthTokens tokens) {
        try {
            new OktaIdTokenVerifier(config.clientId(), config.tokenVerifierConnectTimeout(), config.baseUrl())
                    .decode(tokens.idToken(), null);
            return true;
        } catch (JwtVerificationException e) {
            log.warn("Okta ID token is not valid: {}", e.getMessage());
            return false;
        }
    }
}
