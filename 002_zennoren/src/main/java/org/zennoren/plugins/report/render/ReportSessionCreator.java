/*
 * Builds an authenticated Shiro subject for a named user, so that reports can run under that
 * user's identity. It asks the session creator for a session on that subject and returns the
 * subject wrapped in a WebSession together with the user name.
 */
package org.zennoren.plugins.report.render;

import jakarta.inject.Inject;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.security.SessionCreator;
import org.graylog2.shared.users.UserService;

public class ReportSessionCreator {
    private final UserService userService;
    /**
     * Held as the generic Shiro interface, although injection supplies a DefaultSecurityManager.
     */
    private final org.apache.shiro.mgt.SecurityManager securityManager;
    private final SessionCreator sessionCreator;

    @Inject
    public ReportSessionCreator(UserService userService, DefaultSecurityManager securityManager, SessionCreator sessionCreator) {
        this.userService = userService;
        this.securityManager = securityManager;
        this.sessionCreator = sessionCreator;
    }

    public WebSession createSessionForUser(String userName) {
        final User user = userService.load(userName);
        // The principal is the loaded user's id under the realm name "Automated Reporting", and
        // the subject is marked authenticated directly; no credentials are checked here.
        final Subject subject = new Subject.Builder(securityManager)
                .principals(new SimplePrincipalCollection(user.getId(), "Automated Reporting"))
                .authenticated(true)
                .buildSubject();
        final WebSession webSession = new WebSession(userName, subject);
        // WebSession.getSession passes false, so it never creates a session itself and only
        // returns one that already exists on the subject.
        sessionCreator.createForSubject(subject);
        return webSession;
    }
}
