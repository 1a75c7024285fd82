package org.zennoren.plugins.securityapp.mitre.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The threat coverage as a whole: coverage in percent overall and by tactic name.
 */
public record ThreatCoverageSystemState(@JsonProperty("lookup_tables_present") boolean lookupTablesPresent,
                                        @JsonProperty("coverage") int coverage,
                                        @JsonProperty("tactic_coverage") Map<String, Integer> tacticCoverage) {
}
