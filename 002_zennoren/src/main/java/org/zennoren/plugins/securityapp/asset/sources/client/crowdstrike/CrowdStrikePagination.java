/*
 * Maps a response's meta object, keeping only its pagination block. The connector compares total
 * against its growing offset to decide whether to request another page.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response metadata holding the pagination details of CrowdStrike responses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CrowdStrikePagination(
        @JsonProperty("pagination") Pagination pagination
) {
    /**
     * All three fields are boxed Integers, so any field missing from the JSON deserializes as
     * null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Pagination(
            @JsonProperty("total") Integer total,
            @JsonProperty("offset") Integer offset,
            @JsonProperty("limit") Integer limit
    ) {
    }
}
