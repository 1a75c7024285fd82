/*
 * Immutable record of four integer evidence counts (logs, events, searches and dashboards), each
 * written to JSON under its own name.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record EvidenceCounts(@JsonProperty("logs") int logs,
                             @JsonProperty("events") int events,
                             @JsonProperty("searches") int searches,
                             @JsonProperty("dashboards") int dashboards) {
}
