// Stand-in for the host server's event procedures: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

/** Step action that runs a notification for the event. */
public class ExecuteNotification implements Action {
    public static final String TYPE = "execute_notification";

    private final ActionConfig config;

    @Inject
    public ExecuteNotification(@Assisted ActionConfig config) {
        this.config = config;
    }

    public ActionConfig config() {
        return config;
    }

    public interface Factory extends Action.Factory {
    }

    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("notification_id") String notificationId) implements ActionConfig {
        public Config {
            type = TYPE;
        }
    }
}
