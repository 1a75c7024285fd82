// Stand-in for the host server's MCP permission helper: the server that loads the plug-ins is not part of this project.
package org.zennoren.mcp.tools;

import jakarta.ws.rs.ForbiddenException;
import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.database.users.User;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/** The permissions of the caller of an MCP tool: its Shiro subject and the user its searches run for. */
public class PermissionHelper {
    private final Subject subject;
    private final SearchUser searchUser;

    public PermissionHelper(Subject subject, SearchUser searchUser) {
        this.subject = subject;
        this.searchUser = searchUser;
    }

    public Subject getSubject() {
        return subject;
    }

    public SearchUser getSearchUser() {
        return searchUser;
    }

    public User getCurrentUser() {
        return searchUser.getUser();
    }

    public boolean isPermitted(String permission) {
        return subject.isPermitted(permission);
    }

    public boolean isPermitted(String permission, String id) {
        return subject.isPermitted(permission + ":" + id);
    }

    public void checkPermission(String permission) {
        if (!isPermitted(permission)) {
            throw new ForbiddenException("Not permitted: " + permission);
        }
    }

    public void checkPermission(String permission, String id) {
        if (!isPermitted(permission, id)) {
            throw new ForbiddenException("Not permitted: " + permission + ":" + id);
        }
    }
}
