// Stand-in for the host server's pipeline simulation response: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;
import org.zennoren.plugins.pipelineprocessor.simulator.PipelineInterpreterTrace;

import java.util.List;

/** The messages a simulation gave, the trace of the run and how long it took in microseconds. */
public record SimulationResponse(@JsonProperty("messages") List<ResultMessageSummary> messages,
                                 @JsonProperty("simulation_trace") List<PipelineInterpreterTrace> simulationTrace,
                                 @JsonProperty("took_microseconds") long tookMicroseconds) {
    public static SimulationResponse create(List<ResultMessageSummary> messages, List<PipelineInterpreterTrace> simulationTrace,
                                            long tookMicroseconds) {
        return new SimulationResponse(messages, simulationTrace, tookMicroseconds);
    }
}
