/*
 * Declares the Salesforce credentials and base URL carried by a request, each of which may be
 * null. Each accessor and its builder setter share the same snake_case JSON key through the
 * constants, so serialized output and deserialized input use identical field names.
 */
package org.zennoren.enterprise.integrations.salesforce.api.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

@JsonAutoDetect
public interface SalesforceRequest {
    String SALESFORCE_CLIENT_ID = "salesforce_client_id";
    String SALESFORCE_CLIENT_SECRET = "salesforce_client_secret";
    String SALESFORCE_BASE_URL = "salesforce_base_url";

    @Nullable
    @JsonProperty(SALESFORCE_CLIENT_ID)
    String clientId();

    @Nullable
    @JsonProperty(SALESFORCE_CLIENT_SECRET)
    String clientSecret();

    @Nullable
    @JsonProperty(SALESFORCE_BASE_URL)
    String baseUrl();

    /**
     * SELF lets each setter return the implementing builder's own type, so calls can be chained.
     */
    interface Builder<SELF> {
        @JsonProperty(SALESFORCE_CLIENT_ID)
        SELF clientId(String clientId);

        @JsonProperty(SALESFORCE_CLIENT_SECRET)
        SELF clientSecret(String clientSecret);

        @JsonProperty(SALESFORCE_BASE_URL)
        SELF baseUrl(String baseUrl);
    }
}
