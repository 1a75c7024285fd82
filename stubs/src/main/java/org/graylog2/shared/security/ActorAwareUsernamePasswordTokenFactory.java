// Stand-in for the host server's user name and password token factory: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.security;

import com.fasterxml.jackson.databind.JsonNode;
import org.graylog2.audit.AuditActor;

/** Reads "username" and "password" of a session request; both are required. */
public class ActorAwareUsernamePasswordTokenFactory implements ActorAwareAuthenticationTokenFactory {
    @Override
    public ActorAwareAuthenticationToken forRequestBody(JsonNode jsonBody) {
        final String username = jsonBody.path("username").asText();
        final String password = jsonBody.path("password").asText();
        if (username.isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException("Required properties 'username' and 'password' are missing.");
        }
        return new ActorAwareUsernamePasswordToken(username, password, AuditActor.user(username));
    }
}
