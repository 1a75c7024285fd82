// Stand-in for the host server's web interface customization config: the server that loads the plug-ins is not part of this project.
package org.graylog2.web.customization;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/** The customization of the web interface kept in the cluster config; here only its welcome page part. */
public record Config(@JsonProperty("welcome") Optional<Welcome> welcome) {
    public static Config empty() {
        return new Config(Optional.empty());
    }

    public Config withWelcome(Welcome welcome) {
        return new Config(Optional.ofNullable(welcome));
    }

    public record Welcome(@JsonProperty("news") Optional<WelcomeItem> news,
                          @JsonProperty("releases") Optional<WelcomeItem> releases) {
        public record WelcomeItem(@JsonProperty("enabled") Optional<Boolean> enabled,
                                  @JsonProperty("feed") Optional<String> feed) {
        }
    }
}
