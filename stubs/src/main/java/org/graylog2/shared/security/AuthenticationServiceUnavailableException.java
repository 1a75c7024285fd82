// Stand-in for the host server's exception: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.security;

import org.apache.shiro.authc.AuthenticationException;

/** The auth service could not be reached or failed, as opposed to refusing the sign-in. */
public class AuthenticationServiceUnavailableException extends AuthenticationException {
    public AuthenticationServiceUnavailableException(Throwable cause) {
        super(cause);
    }

    public AuthenticationServiceUnavailableException(String message) {
        super(message);
    }
}
