/*
 * Couples a user name with a Shiro subject so report rendering can carry both around, and logs the
 * subject out on close, ending its use when a try-with-resources block exits.
 */
package org.zennoren.plugins.report.render;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

public class WebSession implements AutoCloseable {
    private final String username;

    private final Subject subject;

    public WebSession(String username, Subject subject) {
        this.username = username;
        this.subject = subject;
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * With false, Shiro returns null instead of starting a new session when the subject has none.
     */
    public Session getSession() {
        return this.subject.getSession(false);
    }

    public Subject getSubject() {
        return this.subject;
    }

    @Override
    public void close() {
        this.subject.logout();
    }
}
