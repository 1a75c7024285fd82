// Stand-in for the host server's session cookie factory: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.system;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.NewCookie;
import org.apache.shiro.session.Session;

import java.util.Date;

/** The "authentication" cookie that carries the session id, and the cookie that deletes it. */
public class CookieFactory {
    public static final String AUTHENTICATION_COOKIE = "authentication";

    public NewCookie createAuthenticationCookie(Session session, ContainerRequestContext requestContext) {
        final Date expiry = new Date(session.getLastAccessTime().getTime() + session.getTimeout());
        return new NewCookie.Builder(AUTHENTICATION_COOKIE).value(String.valueOf(session.getId()))
                .path(cookiePath(requestContext)).expiry(expiry).httpOnly(true)
                .secure("https".equals(requestContext.getUriInfo().getBaseUri().getScheme())).build();
    }

    public NewCookie deleteAuthenticationCookie(ContainerRequestContext requestContext) {
        return new NewCookie.Builder(AUTHENTICATION_COOKIE).value("").path(cookiePath(requestContext)).maxAge(0).httpOnly(true).build();
    }

    private static String cookiePath(ContainerRequestContext requestContext) {
        return requestContext.getUriInfo().getBaseUri().getPath();
    }
}
