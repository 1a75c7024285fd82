// Stand-in for the host server's per-request user context: the server that loads the plug-ins is not part of this project.
package org.zennoren.security;

import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.database.users.User;

/** The logged-in user of a request (its principal names it) and that user's permission checks. */
public class UserContext {
    private final Subject subject;

    public UserContext(Subject subject) {
        this.subject = subject;
    }

    public String getUserId() {
        return String.valueOf(subject.getPrincipal());
    }

    public User getUser() {
        final String name = getUserId();
        return new User() {
            @Override
            public String getId() {
                return name;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    public boolean isPermitted(String permission) {
        return subject.isPermitted(permission);
    }

    public boolean isPermitted(String permission, String instanceId) {
        return subject.isPermitted(permission + ":" + instanceId);
    }
}
