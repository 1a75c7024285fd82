package org.zennoren.plugins.securityapp.asset.sources.client.msdefender;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.asset.sources.client.MSApiError;
import org.zennoren.plugins.securityapp.asset.sources.client.MSResponse;

/**
 * One page of the Defender machine listing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MSDefenderMachinesResponse(@JsonProperty("value") List<MSDefenderMachine> machines,
                                         @JsonProperty("error") MSApiError error,
                                         @JsonProperty("@odata.nextLink") String nextLink) implements MSResponse {
}
