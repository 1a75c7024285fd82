// Stand-in for the host server's event procedures: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.procedures;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

/** Step action that follows a link. */
public class Link implements Action {
    public static final String TYPE = "link";

    private final ActionConfig config;

    @Inject
    public Link(@Assisted ActionConfig config) {
        this.config = config;
    }

    public ActionConfig config() {
        return config;
    }

    public interface Factory extends Action.Factory {
    }

    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("link") String link) implements ActionConfig {
        public Config {
            type = TYPE;
        }

        public Builder toBuilder() {
            return new Builder().link(link);
        }

        public static final class Builder {
            private String link;

            public Builder link(String link) {
                this.link = link;
                return this;
            }

            public Config build() {
                return new Config(TYPE, link);
            }
        }
    }
}
