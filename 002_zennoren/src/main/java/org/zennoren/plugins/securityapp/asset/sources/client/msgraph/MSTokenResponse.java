/*
 * Reads an OAuth token reply, access_token on success and error_description on failure, ignoring
 * every other property.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.msgraph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record MSTokenResponse(
        @JsonProperty(FIELD_ACCESS_TOKEN) String token,
        @JsonProperty(FIELD_ERROR_DESCRIPTION) String errorDescription
) {
    private static final String FIELD_ACCESS_TOKEN = "access_token";
    private static final String FIELD_ERROR_DESCRIPTION = "error_description";
}
