// Stand-in for the host server's stored session: the server that loads the plug-ins is not part of this project.
package org.graylog2.security.sessions;

import java.util.Optional;

/** A stored session: its id, its user (if signed in) and what the sign-in kept. */
public record SessionDTO(String sessionId, Optional<String> userId, Optional<SessionAuthContext> authContext) {
}
