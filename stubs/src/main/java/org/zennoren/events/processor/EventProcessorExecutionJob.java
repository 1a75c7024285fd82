// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.scheduler.JobDefinitionConfig;

/** The scheduler job that runs the event processor of one event definition over a window of time. */
public final class EventProcessorExecutionJob {
    public static final String TYPE_NAME = "event-processor-execution-v1";

    private EventProcessorExecutionJob() {
    }

    /** Which definition to run, the window size and hop, and the parameters of the first run. */
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("event_definition_id") String eventDefinitionId,
                         @JsonProperty("processing_window_size") long processingWindowSize,
                         @JsonProperty("processing_hop_size") long processingHopSize,
                         @JsonProperty("parameters") EventProcessorParameters parameters,
                         @JsonProperty("is_cron") boolean isCron,
                         @JsonProperty("disable_catchup") boolean disableCatchup) implements JobDefinitionConfig {
        public Config {
            type = TYPE_NAME;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String eventDefinitionId;
            private long processingWindowSize;
            private long processingHopSize;
            private EventProcessorParameters parameters;
            private boolean isCron;
            private boolean disableCatchup;

            public Builder eventDefinitionId(String eventDefinitionId) {
                this.eventDefinitionId = eventDefinitionId;
                return this;
            }

            public Builder processingWindowSize(long processingWindowSize) {
                this.processingWindowSize = processingWindowSize;
                return this;
            }

            public Builder processingHopSize(long processingHopSize) {
                this.processingHopSize = processingHopSize;
                return this;
            }

            public Builder parameters(EventProcessorParameters parameters) {
                this.parameters = parameters;
                return this;
            }

            public Builder isCron(boolean isCron) {
                this.isCron = isCron;
                return this;
            }

            public Builder disableCatchup(boolean disableCatchup) {
                this.disableCatchup = disableCatchup;
                return this;
            }

            public Config build() {
                if (eventDefinitionId == null || parameters == null) {
                    throw new IllegalStateException("Missing required properties: eventDefinitionId or parameters");
                }
                return new Config(TYPE_NAME, eventDefinitionId, processingWindowSize, processingHopSize, parameters, isCron, disableCatchup);
            }
        }
    }
}
