package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response from the GET /devices/queries/devices/v1 endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CrowdStrikeDeviceIdsResponse(
        @JsonProperty(FIELD_RESOURCES) List<String> resources,
        @JsonProperty(FIELD_ERRORS) List<CrowdStrikeError> errors,
        @JsonProperty(FIELD_META) CrowdStrikePagination meta
) implements CrowdStrikeResponse {
}
