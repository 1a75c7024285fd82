/*
 * Read-only view of the Mimecast API 1.0 credential fields under their JSON names, plus a Builder
 * contract whose setters carry the same names.
 */
package org.zennoren.enterprise.integrations.mimecast.api.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/** The credentials of a Mimecast API 1.0 application, as the REST resource receives them. */
@JsonAutoDetect
public interface MimecastRequest {
    /**
     * The getters and the builder setters share these constants, so writing and reading JSON use
     * the same keys.
     */
    String BASE_URL = "base_url";
    String ACCESS_KEY = "access_key";
    String SECRET_KEY = "secret_key";
    String APP_ID = "app_id";
    String APP_KEY = "app_key";

    @Nullable
    @JsonProperty(BASE_URL)
    String baseUrl();

    @Nullable
    @JsonProperty(ACCESS_KEY)
    String accessKey();

    @Nullable
    @JsonProperty(SECRET_KEY)
    String secretKey();

    @Nullable
    @JsonProperty(APP_ID)
    String appId();

    @Nullable
    @JsonProperty(APP_KEY)
    String appKey();

    /**
     * SELF lets each implementation return its own builder type from every setter, so calls chain
     * without casts.
     */
    interface Builder<SELF> {
        @JsonProperty(BASE_URL)
        SELF baseUrl(String baseUrl);

        @JsonProperty(ACCESS_KEY)
        SELF accessKey(String accessKey);

        @JsonProperty(SECRET_KEY)
        SELF secretKey(String secretKey);

        @JsonProperty(APP_ID)
        SELF appId(String appId);

        @JsonProperty(APP_KEY)
        SELF appKey(String appKey);

        MimecastRequest build();
    }
}
