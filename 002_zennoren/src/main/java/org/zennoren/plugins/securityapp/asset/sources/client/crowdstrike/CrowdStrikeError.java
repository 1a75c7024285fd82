/*
 * One entry from a CrowdStrike response's errors list, with unknown JSON fields ignored; the
 * connector reports only its message when the list is non-empty.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record CrowdStrikeError(
        @JsonProperty(FIELD_CODE) Integer code,
        @JsonProperty(FIELD_MESSAGE) String message
) {
    private static final String FIELD_CODE = "code";
    private static final String FIELD_MESSAGE = "message";
}
