/*
 * Declares the three nullable request properties and a builder contract. Each getter and its
 * builder setter are bound to the same JSON key through shared constants, so whatever Jackson
 * writes under client_id, client_secret or api_base_url reads back into the same property.
 */
package org.zennoren.enterprise.integrations.crowdstrike.api.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/** The API client credentials and base URL of a CrowdStrike account, as the REST resource receives them. */
@JsonAutoDetect
public interface CrowdStrikeRequest {
    String CLIENT_ID = "client_id";
    String CLIENT_SECRET = "client_secret";
    String API_BASE_URL = "api_base_url";

    @Nullable
    @JsonProperty(CLIENT_ID)
    String clientId();

    @Nullable
    @JsonProperty(CLIENT_SECRET)
    String clientSecret();

    @Nullable
    @JsonProperty(API_BASE_URL)
    String apiBaseUrl();

    /**
     * SELF lets an implementing builder return its own type from each setter, so calls can be
     * chained.
     */
    interface Builder<SELF> {
        @JsonProperty(CLIENT_ID)
        SELF clientId(String clientId);

        @JsonProperty(CLIENT_SECRET)
        SELF clientSecret(String clientSecret);

        @JsonProperty(API_BASE_URL)
        SELF apiBaseUrl(String apiBaseUrl);
    }
}
