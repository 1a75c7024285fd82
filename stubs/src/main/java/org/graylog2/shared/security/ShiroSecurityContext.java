// Stand-in for the host server's request security context: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.security;

import jakarta.ws.rs.core.SecurityContext;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;

import java.security.Principal;

/** The request's Shiro subject as JAX-RS sees it; loginSubject signs it in with the request's token, if any. */
public class ShiroSecurityContext implements SecurityContext {
    private final Subject subject;
    private final AuthenticationToken token;
    private final boolean secure;
    private final String authcScheme;

    public ShiroSecurityContext(Subject subject, AuthenticationToken token, boolean secure, String authcScheme) {
        this.subject = subject;
        this.token = token;
        this.secure = secure;
        this.authcScheme = authcScheme;
    }

    /** With the request's headers, which this stand-in does not read. */
    public ShiroSecurityContext(Subject subject, AuthenticationToken token, boolean secure, String authcScheme,
                                jakarta.ws.rs.core.MultivaluedMap<String, String> headers) {
        this(subject, token, secure, authcScheme);
    }

    public Subject getSubject() {
        return subject;
    }

    public void loginSubject() {
        if (token != null && !subject.isAuthenticated()) {
            subject.login(token);
        }
    }

    @Override
    public Principal getUserPrincipal() {
        return subject.getPrincipal() == null ? null : () -> String.valueOf(subject.getPrincipal());
    }

    @Override
    public boolean isUserInRole(String role) {
        return subject.hasRole(role);
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public String getAuthenticationScheme() {
        return authcScheme;
    }
}
