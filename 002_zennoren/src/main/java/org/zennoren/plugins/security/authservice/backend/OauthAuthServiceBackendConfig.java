/*
 * Declares the settings an OAuth backend needs and a static check that records problems per field
 * into a ValidationResult instead of throwing.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.security.encryption.EncryptedValue;

public interface OauthAuthServiceBackendConfig {
    String FIELD_BASE_URL = "base_url";
    String FIELD_CALLBACK_URL = "callback_url";
    String FIELD_CLIENT_ID = "client_id";
    String FIELD_CLIENT_SECRET = "client_secret";
    String FIELD_TOKEN_VERIFIER_CONNECT_TIMEOUT = "token_verifier_connect_timeout";


    String clientId();

    EncryptedValue clientSecret();

    String baseUrl();

    String callbackUrl();

    Duration tokenVerifierConnectTimeout();

    /**
     * The base URL must be https, and the callback URL may be http or https. A blank client ID,
     * meaning null, empty or whitespace only, is an error. The secret and timeout are not checked.
     */
    static void validate(OauthAuthServiceBackendConfig config, ValidationResult result) {
        validateURL(result, FIELD_BASE_URL, config.baseUrl(), ImmutableSet.of("https"));
        validateURL(result, FIELD_CALLBACK_URL, config.callbackUrl(), ImmutableSet.of("http", "https"));

        if (StringUtils.isBlank(config.clientId())) {
            result.addError(FIELD_CLIENT_ID, "Client ID cannot be empty.");
        }
    }

    /**
     * The url must be non-null. Host and scheme are checked independently, so one URL can add two
     * errors: "example.com" parses with neither, giving "Invalid URL" and "Unsupported URI scheme:
     * null".
     */
    static void validateURL(ValidationResult result, String field, String url, Set<String> supportedSchemas) {
        if (url.isEmpty()) {
            result.addError(field, "URL cannot be empty.");
            return;
        }
        try {
            final URI uri = new URI(url);
            if (uri.getHost() == null) {
                result.addError(field, "Invalid URL");
            }
            if (uri.getScheme() == null || !supportedSchemas.contains(uri.getScheme())) {
                result.addError(field, "Unsupported URI scheme: " + uri.getScheme());
            }
        } catch (URISyntaxException e) {
            result.addError(field, "Invalid URL <" + e + ">");
        }

    }
}
