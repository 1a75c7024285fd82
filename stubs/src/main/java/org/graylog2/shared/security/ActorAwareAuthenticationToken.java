// Stand-in for the host server's sign-in token type: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.security;

import org.apache.shiro.authc.AuthenticationToken;
import org.graylog2.audit.AuditActor;

/** A Shiro token that names who signs in, for the audit log. */
public interface ActorAwareAuthenticationToken extends AuthenticationToken {
    AuditActor getActor();
}
