package org.zennoren.plugins.securityapp.mitre.service;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Record for a single row in the Mitre Summary table.
 *
 * @param id Mitre id of this row
 * @param name Mitre name of this row
 * @param coverage Percentage of entity support on this node
 * @param fullyCoveredChildren Number of children of this node with complete entity support
 * @param children Number of children of this node
 */

public record MitreRow(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("coverage") int coverage, @JsonProperty("num_fully_covered_children") int fullyCoveredChildren, @JsonProperty("num_children") int children) {
}
