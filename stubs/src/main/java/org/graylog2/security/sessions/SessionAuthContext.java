// Stand-in for the host server's session auth context: the server that loads the plug-ins is not part of this project.
package org.graylog2.security.sessions;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** What a session keeps of the sign-in that made it; each kind is a Jackson subtype that the plug-ins register. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public interface SessionAuthContext {
    /** The session response with what this context adds; as it is, unless a context says otherwise. */
    default org.graylog2.rest.models.system.sessions.responses.SessionResponse enrichSessionResponse(
            org.graylog2.rest.models.system.sessions.responses.SessionResponse response) {
        return response;
    }
}
