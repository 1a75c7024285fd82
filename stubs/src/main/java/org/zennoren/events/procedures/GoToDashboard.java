// Stand-in for the host server's event procedures: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.Map;

/** Step action that opens a dashboard with the given parameter values. */
public class GoToDashboard implements Action {
    public static final String TYPE = "go_to_dashboard";

    private final ActionConfig config;

    @Inject
    public GoToDashboard(@Assisted ActionConfig config) {
        this.config = config;
    }

    public ActionConfig config() {
        return config;
    }

    public interface Factory extends Action.Factory {
    }

    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("dashboard_id") String dashboardId,
                         @JsonProperty("parameters") Map<String, String> parameters) implements ActionConfig {
        public Config {
            type = TYPE;
            parameters = parameters == null ? Map.of() : parameters;
        }

        public Builder toBuilder() {
            return new Builder().dashboardId(dashboardId).parameters(parameters);
        }

        public static final class Builder {
            private String dashboardId;
            private Map<String, String> parameters;

            public Builder dashboardId(String dashboardId) {
                this.dashboardId = dashboardId;
                return this;
            }

            public Builder parameters(Map<String, String> parameters) {
                this.parameters = parameters;
                return this;
            }

            public Config build() {
                return new Config(TYPE, dashboardId, parameters);
            }
        }
    }
}
