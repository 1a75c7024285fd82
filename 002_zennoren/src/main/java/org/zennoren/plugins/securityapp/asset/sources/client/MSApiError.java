package org.zennoren.plugins.securityapp.asset.sources.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "error" object of a failed Microsoft API reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MSApiError(@JsonProperty("code") String code,
                         @JsonProperty("message") String message) {
}
