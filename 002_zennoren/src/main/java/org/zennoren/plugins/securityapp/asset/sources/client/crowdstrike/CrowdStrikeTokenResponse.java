package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of the OAuth2 token endpoint: the access token, or the error when none was issued.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CrowdStrikeTokenResponse(@JsonProperty("access_token") String accessToken,
                                       @JsonProperty("token_type") String tokenType,
                                       @JsonProperty("expires_in") Long expiresIn,
                                       @JsonProperty("error") String error,
                                       @JsonProperty("error_description") String errorDescription) {
}
