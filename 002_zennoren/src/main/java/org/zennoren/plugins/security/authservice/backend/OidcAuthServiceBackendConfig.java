/*
 * Holds the saved settings of an OIDC authentication backend and is read from JSON under the oidc
 * type name through its builder. The builder defaults the type and an empty required-claims map,
 * validate adds errors for the shared OAuth fields and for each claim entry, and externalHTTPHosts
 * derives the host that outgoing HTTP calls reach from the base URL. The claims map is what the
 * backend later checks against each ID token.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.zennoren.security.authservice.AuthServiceBackendConfig;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.security.encryption.EncryptedValue;

@AutoValue
@JsonTypeName(OidcAuthServiceBackend.TYPE_NAME)
@JsonDeserialize(builder = OidcAuthServiceBackendConfig.Builder.class)
public abstract class OidcAuthServiceBackendConfig implements AuthServiceBackendConfig, OauthAuthServiceBackendConfig {
    /**
     * Used both as the JSON key and as the field name attached to every claim validation error.
     */
    static final String FIELD_CLAIMS = "claims";

    @Override
    @JsonProperty("base_url")
    public abstract String baseUrl();

    @Override
    @JsonProperty("callback_url")
    public abstract String callbackUrl();

    @Override
    @JsonProperty("client_id")
    public abstract String clientId();

    @Override
    @JsonProperty("client_secret")
    public abstract EncryptedValue clientSecret();

    @Override
    @JsonProperty("token_verifier_connect_timeout")
    public abstract Duration tokenVerifierConnectTimeout();

    /**
     * An optional set of key-value pairs where each value can also be an array of claim values.
     * <p>
     * Example: configure the required "iss" or "aud" claim like this:
     * <pre>"claims": {"iss": "https://sso.example.com", "aud": ["https://graylog.example.com"]}</pre>
     */
    @JsonProperty(FIELD_CLAIMS)
    @Nullable
    public abstract Map<String, Object> claims();

    /**
     * Runs the shared OAuth checks first and then checks each claim entry, skipping the loop when
     * the map is null or empty.
     */
    public void validate(final ValidationResult result) {
        OauthAuthServiceBackendConfig.validate(this, result);
        if (claims() != null && !claims().isEmpty()) {
            claims().forEach((k, v) -> {
                validateClaimConfig(k, v, result);
            });
        }
    }

    /**
     * Reports the single host, with its port only when one is given, e.g. a base URL with host
     * sso.example.com and port 8443 gives "sso.example.com:8443", and without a port just
     * "sso.example.com".
     */
    public Optional<List<String>> externalHTTPHosts() {
        try {
            final URI uri = new URI(baseUrl());
            // URI.getPort returns -1 when no port is written in the URL, so the test for greater
            // than zero picks the host-only form in that case.
            final String hostAndOptionalPort = uri.getPort() > 0
                    ? uri.getHost() + ":" + uri.getPort()
                    : uri.getHost();
            return Optional.of(Collections.singletonList(hostAndOptionalPort));
        } catch (URISyntaxException e) {
            // A malformed base URL is rethrown as an unchecked error naming the client id, so
            // callers see no checked exception.
            throw new IllegalArgumentException("Invalid URI in OIDC authentication backend " + clientId());
        }
    }

    /**
     * Adds at most one error per entry and checks the key before the value, so a blank key hides
     * any problem with its value.
     */
    private void validateClaimConfig(String k, Object v, ValidationResult result) {
        if (StringUtils.isBlank(k)) {
            result.addError(FIELD_CLAIMS, "Claim key cannot be empty");
        } else if (v == null || StringUtils.isBlank(v.toString())) {
            result.addError(FIELD_CLAIMS, "Claim value cannot be empty: " + k);
        }
    }

    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder implements AuthServiceBackendConfig.Builder<Builder> {

        /**
         * Used by Jackson and builder(); the type is fixed to the OIDC name and claims starts as
         * an empty map, so a config read without claims has a map rather than null.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_OidcAuthServiceBackendConfig.Builder()
                    .claims(new HashMap<>())
                    .type(OidcAuthServiceBackend.TYPE_NAME);
        }

        @JsonProperty("base_url")
        public abstract Builder baseUrl(String baseUrl);

        @JsonProperty("callback_url")
        public abstract Builder callbackUrl(String callbackUrl);

        @JsonProperty("client_id")
        public abstract Builder clientId(String clientId);

        @JsonProperty("client_secret")
        public abstract Builder clientSecret(EncryptedValue clientSecret);

        @JsonProperty("token_verifier_connect_timeout")
        public abstract Builder tokenVerifierConnectTimeout(Duration connectTimeout);

        @JsonProperty(FIELD_CLAIMS)
        public abstract Builder claims(Map<String, Object> claims);

        public abstract OidcAuthServiceBackendConfig build();
    }
}
