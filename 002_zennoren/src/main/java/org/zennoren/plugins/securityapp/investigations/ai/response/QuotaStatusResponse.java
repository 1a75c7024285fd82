/*
 * Holds the AI quota figures decoded from JSON: the limit, used and remaining counts plus the
 * reset time as text.
 */
package org.zennoren.plugins.securityapp.investigations.ai.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public record QuotaStatusResponse(
        @JsonProperty("limit") int limit,
        @JsonProperty("used") int used,
        @JsonProperty("remaining") int remaining,
        @JsonProperty("reset_at") String resetAt) {
}
