package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response from the GET /devices/entities/devices/v2 endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CrowdStrikeDevicesResponse(
        @JsonProperty(FIELD_RESOURCES) List<CrowdStrikeDevice> resources,
        @JsonProperty(FIELD_ERRORS) List<CrowdStrikeError> errors,
        @JsonProperty(FIELD_META) CrowdStrikePagination meta
) implements CrowdStrikeResponse {
}
