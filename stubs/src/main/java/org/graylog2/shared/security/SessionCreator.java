// Stand-in for the host server's session creation: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.security;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

/** Opens a session for an authenticated subject. */
public class SessionCreator {
    public Session createForSubject(Subject subject) {
        return subject.getSession(true);
    }
}
