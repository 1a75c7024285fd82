/*
 * One page of the Graph users list: entries sit under the JSON key value, with an optional error
 * object and an @odata.nextLink that fetchAllPages follows to the next page.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.msgraph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.asset.sources.client.MSApiError;
import org.zennoren.plugins.securityapp.asset.sources.client.MSResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public record MSGraphUsersResponse(
        @JsonProperty(FIELD_USERS_VALUE) List<MSGraphUser> users,
        @JsonProperty("error") MSApiError error,
        @JsonProperty("@odata.nextLink") String nextLink
) implements MSResponse {

    private static final String FIELD_USERS_VALUE = "value";
}
