// Stand-in for the host server's session creation: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.security;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

/** Opens a session for an authenticated subject. */
public class SessionCreator {
    /**
     * Signs a new subject from the given host in with the token and opens its session; empty when the
     * token is refused. AuthenticationServiceUnavailableException passes through.
     */
    public java.util.Optional<Session> login(String host, ActorAwareAuthenticationToken token) {
        final Subject subject = new Subject.Builder(org.apache.shiro.SecurityUtils.getSecurityManager()).host(host).buildSubject();
        try {
            subject.login(token);
        } catch (AuthenticationServiceUnavailableException e) {
            throw e;
        } catch (org.apache.shiro.authc.AuthenticationException e) {
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(createForSubject(subject));
    }

    public Session createForSubject(Subject subject) {
        return subject.getSession(true);
    }
}
