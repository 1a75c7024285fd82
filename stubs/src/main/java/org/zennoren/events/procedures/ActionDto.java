// Stand-in for the host server's event procedures: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The action of an event procedure step. */
public record ActionDto(@JsonProperty("config") ActionConfig config) {
    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().config(config);
    }

    public static final class Builder {
        private ActionConfig config;

        public Builder config(ActionConfig config) {
            this.config = config;
            return this;
        }

        public ActionDto build() {
            return new ActionDto(config);
        }
    }
}
