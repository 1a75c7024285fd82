/*
 * Defines the Okta sign-in configuration that Jackson reads from stored JSON through the Builder.
 * create() presets the type and a 10-second verifier timeout before the JSON values are applied.
 * The OAuth base URL comes from oktaBaseUrl, and validation goes to the shared OAuth config check.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.Duration;

import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.security.encryption.EncryptedValue;
import org.zennoren.security.authservice.AuthServiceBackendConfig;

/**
 * Settings of an Okta sign-in: the Okta authorization server URL (which is also the issuer that ID
 * tokens must carry), the callback URL, and the client credentials.
 */
@AutoValue
@JsonTypeName(OktaAuthServiceBackend.TYPE_NAME)
@JsonDeserialize(builder = OktaAuthServiceBackendConfig.Builder.class)
public abstract class OktaAuthServiceBackendConfig implements AuthServiceBackendConfig, OauthAuthServiceBackendConfig {
    /**
     * JSON key for the Okta URL; the other keys are constants from the implemented interfaces.
     */
    static final String FIELD_OKTA_BASE_URL = "okta_base_url";

    @JsonProperty(FIELD_OKTA_BASE_URL)
    public abstract String oktaBaseUrl();

    @Override
    @JsonProperty(FIELD_CALLBACK_URL)
    public abstract String callbackUrl();

    @Override
    @JsonProperty(FIELD_CLIENT_ID)
    public abstract String clientId();

    @Override
    @JsonProperty(FIELD_CLIENT_SECRET)
    public abstract EncryptedValue clientSecret();

    @Override
    @JsonProperty(FIELD_TOKEN_VERIFIER_CONNECT_TIMEOUT)
    public abstract Duration tokenVerifierConnectTimeout();

    /**
     * The Okta authorization server URL is the base of every OAuth endpoint.
     */
    @Override
    public String baseUrl() {
        return oktaBaseUrl();
    }

    /**
     * Runs the shared OAuth checks on this instance and adds any problems to the given result.
     */
    @Override
    public void validate(ValidationResult result) {
        OauthAuthServiceBackendConfig.validate(this, result);
    }

    public abstract Builder toBuilder();

    /**
     * Goes through create(), so a config built in code gets the same preset type and timeout as
     * one read from JSON.
     */
    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Jackson builds instances through this Builder, starting from create(), and ignores unknown
     * JSON keys. An explicit tokenVerifierConnectTimeout in the JSON overrides the preset.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder implements AuthServiceBackendConfig.Builder<Builder> {
        /**
         * The type is fixed to "okta"; the token verifier waits 10 seconds unless told otherwise.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_OktaAuthServiceBackendConfig.Builder()
                    .type(OktaAuthServiceBackend.TYPE_NAME)
                    .tokenVerifierConnectTimeout(Duration.ofSeconds(10));
        }

        @JsonProperty(FIELD_OKTA_BASE_URL)
        public abstract Builder oktaBaseUrl(String oktaBaseUrl);

        @JsonProperty(FIELD_CALLBACK_URL)
        public abstract Builder callbackUrl(String callbackUrl);

        @JsonProperty(FIELD_CLIENT_ID)
        public abstract Builder clientId(String clientId);

        @JsonProperty(FIELD_CLIENT_SECRET)
        public abstract Builder clientSecret(EncryptedValue clientSecret);

        @JsonProperty(FIELD_TOKEN_VERIFIER_CONNECT_TIMEOUT)
        public abstract Builder tokenVerifierConnectTimeout(Duration tokenVerifierConnectTimeout);

        public abstract OktaAuthServiceBackendConfig build();
    }
}
