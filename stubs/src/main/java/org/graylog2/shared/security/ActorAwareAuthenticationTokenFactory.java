// Stand-in for the host server's sign-in token factory: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.security;

import com.fasterxml.jackson.databind.JsonNode;

/** Makes the sign-in token from the body of a session request. */
public interface ActorAwareAuthenticationTokenFactory {
    ActorAwareAuthenticationToken forRequestBody(JsonNode jsonBody);
}
