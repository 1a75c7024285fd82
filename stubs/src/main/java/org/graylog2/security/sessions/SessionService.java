// Stand-in for the host server's session store: the server that loads the plug-ins is not part of this project.
package org.graylog2.security.sessions;

import com.google.errorprone.annotations.MustBeClosed;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.mgt.SessionsSecurityManager;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** The sessions the security manager holds; the user id and auth context are session attributes. */
@Singleton
public class SessionService {
    public static final String USER_ID = "user_id";
    public static final String AUTH_CONTEXT = "auth_context";

    private final SecurityManager securityManager;

    @Inject
    public SessionService(SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @MustBeClosed
    public Stream<SessionDTO> streamAll() {
        final Collection<Session> sessions;
        if (securityManager instanceof SessionsSecurityManager sessionsSecurityManager
                && sessionsSecurityManager.getSessionManager() instanceof DefaultSessionManager sessionManager) {
            sessions = sessionManager.getSessionDAO().getActiveSessions();
        } else {
            sessions = List.of();
        }
        return sessions.stream().map(session -> new SessionDTO(String.valueOf(session.getId()),
                Optional.ofNullable(session.getAttribute(USER_ID)).map(String::valueOf),
                Optional.ofNullable(session.getAttribute(AUTH_CONTEXT)).filter(SessionAuthContext.class::isInstance)
                        .map(SessionAuthContext.class::cast)));
    }
}
