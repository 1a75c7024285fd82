/*
 * Authenticates a forwarder's access token for a given host through Shiro and returns the
 * resulting subject. A subject that never creates a session is built against the injected security
 * manager. It is wrapped in a security context together with the token and then logged in. The
 * thread's Shiro context is cleared afterwards in every case.
 */
package org.zennoren.plugins.forwarder.grpc.auth;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.MultivaluedHashMap;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.graylog2.shared.security.AccessTokenAuthToken;
import org.graylog2.shared.security.ShiroSecurityContext;

public class ShiroAuthenticator {
    private final DefaultSecurityManager securityManager;

    @Inject
    public ShiroAuthenticator(final DefaultSecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    public Subject authenticate(final String host, final String token) {
        try {
            final AccessTokenAuthToken authToken = new AccessTokenAuthToken(token, host);
            final Subject subject = new Subject.Builder(securityManager)
                    .host(host)
                    .sessionCreationEnabled(false)
                    .buildSubject();
            final ShiroSecurityContext shiroContext = new ShiroSecurityContext(subject, authToken, true, null, new MultivaluedHashMap<>());
            shiroContext.loginSubject();
            return subject;
        } finally {
            // Runs whether login returns or throws, so no subject stays bound to the calling
            // thread.
            ThreadContext.unbindSubject();
        }
    }

}
