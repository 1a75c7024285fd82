// Stand-in for the host server's user overview: the server that loads the plug-ins is not part of this project.
package org.graylog2.users;

import com.fasterxml.jackson.annotation.JsonProperty;

public record UserOverviewDTO(@JsonProperty("id") String id,
                              @JsonProperty("username") String username,
                              @JsonProperty("full_name") String fullName,
                              @JsonProperty("email") String email) {
}
