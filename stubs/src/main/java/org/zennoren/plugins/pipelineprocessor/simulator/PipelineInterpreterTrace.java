// Stand-in for the host server's pipeline simulator trace entry: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.simulator;

import com.fasterxml.jackson.annotation.JsonProperty;

/** One step of a simulation: microseconds from the start and what happened. */
public record PipelineInterpreterTrace(@JsonProperty("time") long time, @JsonProperty("message") String message) {
}
