// Stand-in for the host server's sign-in result: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

import org.graylog2.security.sessions.SessionAuthContext;

import java.util.Optional;

/** The provisioned user of a sign-in and what the session keeps of it. */
public record AuthenticationDetails(UserDetails userDetails, Optional<SessionAuthContext> sessionAuthContext) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private UserDetails userDetails;
        private SessionAuthContext sessionAuthContext;

        public Builder userDetails(UserDetails userDetails) {
            this.userDetails = userDetails;
            return this;
        }

        public Builder sessionAuthContext(SessionAuthContext sessionAuthContext) {
            this.sessionAuthContext = sessionAuthContext;
            return this;
        }

        public AuthenticationDetails build() {
            return new AuthenticationDetails(userDetails, Optional.ofNullable(sessionAuthContext));
        }
    }
}
