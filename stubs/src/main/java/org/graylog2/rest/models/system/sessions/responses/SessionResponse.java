// Stand-in for the host server's session response: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.models.system.sessions.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/** What a session request answers: until when the session is valid, its id, and its user. */
public interface SessionResponse {
    @JsonProperty("valid_until")
    Date validUntil();

    @JsonProperty("session_id")
    String sessionId();

    @JsonProperty("username")
    String username();

    @JsonProperty("user_id")
    String userId();

    interface Builder<T extends SessionResponse, SELF extends Builder<T, SELF>> {
        SELF validUntil(Date validUntil);

        SELF sessionId(String sessionId);

        SELF username(String username);

        SELF userId(String userId);

        T build();
    }
}
