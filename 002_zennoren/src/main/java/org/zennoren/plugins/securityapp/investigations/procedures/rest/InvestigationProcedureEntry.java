/*
 * Pairs one event procedure with the aggregated event metrics for it, serialized by Jackson under
 * the keys procedure and aggregates.
 */
package org.zennoren.plugins.securityapp.investigations.procedures.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureResponse;

public record InvestigationProcedureEntry(
    @JsonProperty("procedure") EventProcedureResponse procedure,
    @JsonProperty("aggregates") InvestigationProcedureMetrics aggregates
) {
}
