package org.zennoren.plugins.security.okta;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.okta.sdk.resource.client.ApiClient;
import com.swrve.ratelimitedlogger.RateLimitedLog;

import java.io.IOException;

import org.graylog2.plugin.utilities.ratelimitedlog.RateLimitedLogFactory;

/**
 * Applies a customizer to every Okta {@link ApiClient} this plugin creates.
 *
 * <p>The customizer registers a {@link DeserializationProblemHandler} on the client's
 * {@link ApiClient#getObjectMapper()}. It handles the case where the Okta API returns a JSON object
 * or array where the SDK's field model declares {@code String} — see
 * <a href="https://github.com/okta/okta-sdk-java/issues/1689">okta-sdk-java#1689</a> — by
 * stringifying the nested structure instead of throwing.
 */
final class OktaApiClientCustomizer {

    /**
     * Rate-limited so that a recurring payload shape cannot flood the log.
     */
    private static final RateLimitedLog LOG =
            RateLimitedLogFactory.createQuietDefaultRateLimitedLog(OktaApiClientCustomizer.class);

    private OktaApiClientCustomizer() {
    }

    /**
     * The handler is added to this client's own ObjectMapper, so other clients and mappers are
     * unaffected.
     */
    static void applyLenientStringHandler(ApiClient apiClient) {
        apiClient.getObjectMapper().addHandler(new DeserializationProblemHandler() {
            @Override
            public Object handleUnexpectedToken(DeserializationContext ctxt,
                                                JavaType targetType,
                                                JsonToken t,
                                                JsonParser p,
                                                String failureMsg) throws IOException {
                // Only String targets that meet an object or array start are handled. All other
                // mismatches return NOT_HANDLED, so Jackson's normal failure applies.
                if (targetType.getRawClass() == String.class
                        && (t == JsonToken.START_OBJECT || t == JsonToken.START_ARRAY)) {
                    // Reading the whole tree consumes the nested structure, so parsing resumes
                    // after it. For example, {"a":1} becomes the string "{\"a\":1}".
                    JsonNode node = p.readValueAsTree();
                    LOG.warn(
                            "Okta SDK returned {} where String was expected at field [{}] - stringifying. "
                                    + "See https://github.com/okta/okta-sdk-java/issues/1689.",
                            t,
                            p.getParsingContext().getParent());
                    return node.toString();
                }
                return NOT_HANDLED;
            }
        });
    }
}
