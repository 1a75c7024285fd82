// Stand-in for the host server's authorization of users by their roles: the server that loads the plug-ins is not part of this project.
package org.graylog2.host;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.graylog2.users.RoleService;

import java.util.Set;

/**
 * Grants a subject whose principal is the id of a stored user the permissions of that user's stored roles
 * (subjects that the server builds for a user without a login, e.g. for automated jobs). It authenticates no one.
 */
final class HostUserRolesRealm extends AuthorizingRealm {
    private final UserService userService;
    private final RoleService roleService;

    HostUserRolesRealm(UserService userService, RoleService roleService) {
        this.userService = userService;
        this.roleService = roleService;
        setName("host-user-roles");
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        return false;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        return null;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        final SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        final Object principal = principals.getPrimaryPrincipal();
        final User user = principal == null ? null : userService.loadById(principal.toString());
        if (user != null) {
            for (String roleId : user.getRoleIds()) {
                try {
                    roleService.findIdMap(Set.of(roleId)).values().forEach(role -> info.addStringPermissions(role.getPermissions()));
                } catch (NotFoundException e) {
                    // a role that is gone grants nothing
                }
            }
        }
        return info;
    }
}
