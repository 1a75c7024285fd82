// Stand-in for the host server's grantee authorizer: the server that loads the plug-ins is not part of this project.
package org.zennoren.security;

import com.google.inject.assistedinject.Assisted;
import jakarta.inject.Inject;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.database.users.User;

/** Checks the permissions of a given user (not the caller), as the host's realm grants them to that user's name. */
public class GranteeAuthorizer {
    public interface Factory {
        GranteeAuthorizer create(User grantee);
    }

    private final Subject subject;

    @Inject
    public GranteeAuthorizer(SecurityManager securityManager, @Assisted User grantee) {
        this.subject = new Subject.Builder(securityManager)
                .principals(new SimplePrincipalCollection(grantee.getName(), "host"))
                .authenticated(true)
                .buildSubject();
    }

    public boolean isPermitted(String permission, String instanceId) {
        return subject.isPermitted(permission + ":" + instanceId);
    }
}
