/*
 * Maps one page of the machine vulnerability listing. nextLink is read from @odata.nextLink and,
 * through MSResponse, lets the connector go on to the next page.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.msdefender;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.asset.sources.client.MSApiError;
import org.zennoren.plugins.securityapp.asset.sources.client.MSResponse;

/**
 * One page of the vulnerabilities of all machines: which CVE affects which machine.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MSDefenderVulnerabilitiesResponse(@JsonProperty("value") List<MachineVulnerability> vulnerabilities,
                                                @JsonProperty("error") MSApiError error,
                                                @JsonProperty("@odata.nextLink") String nextLink) implements MSResponse {
    /**
     * One element of value: a machine id with one CVE, its severity and its product. Unknown
     * fields are dropped, so extra fields in the API reply do not break parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record MachineVulnerability(@JsonProperty("machineId") String machineId,
                                       @JsonProperty("cveId") String cveId,
                                       @JsonProperty("severity") String severity,
                                       @JsonProperty("productName") String productName) {
    }
}
