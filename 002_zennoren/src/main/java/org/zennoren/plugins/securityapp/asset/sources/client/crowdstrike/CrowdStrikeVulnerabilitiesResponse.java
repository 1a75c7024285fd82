package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Response from the
 * GET /spotlight/combined/vulnerabilities/v1
 * endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CrowdStrikeVulnerabilitiesResponse(
        @JsonProperty(FIELD_RESOURCES) List<JsonNode> resources,
        @JsonProperty(FIELD_ERRORS) List<CrowdStrikeError> errors,
        @JsonProperty(FIELD_META) CrowdStrikePagination meta
) implements CrowdStrikeResponse {
}
