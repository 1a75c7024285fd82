// Stand-in for the host server's REST resource base class: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.rest.resources;

import jakarta.ws.rs.ForbiddenException;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.database.users.User;
import org.zennoren.security.UserContext;

/** Gives a resource the caller's subject and user and checks the caller's permissions. */
public abstract class RestResource {
    /** The users of the host, injected into every resource. */
    @jakarta.inject.Inject
    protected org.graylog2.shared.users.UserService userService;

    @jakarta.ws.rs.core.Context
    private jakarta.ws.rs.core.UriInfo uriInfo;

    /** A builder for URIs under the address of the resource that handles the request. */
    protected jakarta.ws.rs.core.UriBuilder getUriBuilderToSelf() {
        return uriInfo.getBaseUriBuilder();
    }

    protected Subject getSubject() {
        return SecurityUtils.getSubject();
    }

    protected User getCurrentUser() {
        return getSubject().getPrincipal() == null ? null : new UserContext(getSubject()).getUser();
    }

    protected boolean isPermitted(String permission) {
        return getSubject().isPermitted(permission);
    }

    protected boolean isPermitted(String permission, String instanceId) {
        return getSubject().isPermitted(permission + ":" + instanceId);
    }

    protected void checkPermission(String permission) {
        if (!isPermitted(permission)) {
            throw new ForbiddenException("Not authorized");
        }
    }

    protected void checkPermission(String permission, String instanceId) {
        if (!isPermitted(permission, instanceId)) {
            throw new ForbiddenException("Not authorized to access resource id <" + instanceId + ">");
        }
    }
}
