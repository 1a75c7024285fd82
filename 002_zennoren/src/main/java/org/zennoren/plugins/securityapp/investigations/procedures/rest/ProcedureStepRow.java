package org.zennoren.plugins.securityapp.investigations.procedures.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.events.procedures.EventProcedureStep;

/**
 * Pairs one procedure step with its aggregated event metrics, serialized under procedure_step and
 * aggregates.
 */
public record ProcedureStepRow(
    @JsonProperty("procedure_step") EventProcedureStep step,
    @JsonProperty("aggregates") InvestigationProcedureMetrics aggregates
) {
}
