/*
 * Holds shared string constants: a JSON result marker, a property key for the log content type,
 * and the API base and token addresses.
 */
package org.zennoren.enterprise.integrations.mimecastv2.external.model;

public class MimecastV2Property {
    public static final String VALID_RESULT = "{\"result\":\"valid\"}";

    public static final String CONTENT_TYPE = "log_content_type";

    public static final String BASE_URL = "https://api.services.mimecast.com";
    public static final String TOKEN_URL = BASE_URL.concat("/oauth/token");
    /** The token endpoint, relative to the API base URL. */
    public static final String TOKEN_PATH = "oauth/token";
}
