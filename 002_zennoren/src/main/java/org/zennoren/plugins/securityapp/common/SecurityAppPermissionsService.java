package org.zennoren.plugins.securityapp.common;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.security.shares.EnterpriseGranteeService;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.common.model.SimpleTeamDto;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.Role;
import org.graylog2.users.RoleService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The users and teams a user may pick as owner or assignee of security events and investigations.
 */
public class SecurityAppPermissionsService {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityAppPermissionsService.class);

    private final EnterpriseGranteeService granteeService;
    private final TeamsService teamsService;
    private final RoleService roleService;

    @Inject
    public SecurityAppPermissionsService(EnterpriseGranteeService granteeService, TeamsService teamsService, RoleService roleService) {
        this.granteeService = granteeService;
        this.teamsService = teamsService;
        this.roleService = roleService;
    }

    /**
     * The enabled, non-service users visible to the requesting user. With a permission, only users
     * that hold it (or the "*" wildcard) are listed; with null, all of them.
     */
    public Stream<SimpleUserDto> streamVisibleUsers(String permission, User requestingUser) {
        return granteeService.getVisibleUsers(requestingUser).stream()
                .filter(user -> !user.isServiceAccount() && user.getAccountStatus() == User.AccountStatus.ENABLED)
                .filter(user -> permission == null || holdsPermission(user, permission))
                .map(user -> SimpleUserDto.builder().id(user.getId()).fullName(user.getFullName()).build());
    }

    public Set<SimpleUserDto> getVisibleUsers(String permission, User requestingUser) {
        return streamVisibleUsers(permission, requestingUser).collect(Collectors.toSet());
    }

    /** The teams the requesting user is a member of. */
    public Set<SimpleTeamDto> getVisibleTeams(User requestingUser) {
        return teamsService.getForUser(requestingUser.getId()).stream()
                .map(SecurityAppPermissionsService::toSimpleTeam)
                .collect(Collectors.toSet());
    }

    /**
     * The roles of the user's teams and the user's own roles are looked at. A role that cannot be
     * found is logged and counts as no permission.
     */
    private boolean holdsPermission(User user, String permission) {
        final Set<String> roleIds = teamsService.getForUser(user.getId()).stream()
                .map(TeamDTO::roles)
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(HashSet::new));
        roleIds.addAll(user.getRoleIds());
        try {
            for (Role role : roleService.findIdMap(roleIds).values()) {
                if (role.getPermissions().contains(permission) || role.getPermissions().contains("*")) {
                    return true;
                }
            }
        } catch (NotFoundException e) {
            LOG.warn("Unable to find roles for user {}", user.getId());
        }
        return false;
    }

    private static SimpleTeamDto toSimpleTeam(TeamDTO team) {
        return SimpleTeamDto.builder().id(team.id()).name(team.name()).build();
    }
}
