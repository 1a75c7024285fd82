package org.zennoren.enterprise.integrations.mimecast.external.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The request signing of the Mimecast API 1.0 and the reading of its error replies. */
public final class MimecastUtils {
    private MimecastUtils() {
    }

    /**
     * Base64 of the HMAC-SHA1 of "date:requestId:uri:appKey", keyed with the Base64-decoded secret
     * key.
     */
    public static String generateSignature(String uri, String requestId, String date, String secretKey, String appKey) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(secretKey), "HmacSHA1"));
            final String data = date + ":" + requestId + ":" + uri + ":" + appKey;
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot sign the Mimecast request: " + e.getMessage(), e);
        }
    }

    public static String generateAuthorizationToken(String accessKey, String signature) {
        return "MC " + accessKey + ":" + signature;
    }

    /** The messages of the reply's "fail" entries, joined; the reply itself when it has none. */
    public static String extractErrorMessage(JsonNode body) {
        final StringBuilder message = new StringBuilder();
        for (JsonNode fail : body.path("fail")) {
            for (JsonNode error : fail.path("errors")) {
                if (message.length() > 0) {
                    message.append("; ");
                }
                message.append(error.path("message").asText(error.path("code").asText()));
            }
        }
        return message.length() > 0 ? message.toString() : body.toString();
    }
}
